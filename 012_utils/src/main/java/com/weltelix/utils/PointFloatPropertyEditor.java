package com.weltelix.utils;

import java.awt.geom.Point2D;
import java.beans.PropertyEditorSupport;

/**
 * Edits a Point2D.Float property as text of the form "(x, y)", as StringUtils writes and reads it.
 * Text that does not parse leaves the value as it was.
 */
public class PointFloatPropertyEditor extends PropertyEditorSupport {
    
    @Override
    public String getAsText() {
        return StringUtils.toString(getValue());
    }
    
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The current value is the fallback StringUtils returns for text that does not parse. A
        // non-null value of another type makes the cast throw ClassCastException.
        setValue(StringUtils.parsePoint2f(text, (Point2D.Float)getValue()));
    }
}
