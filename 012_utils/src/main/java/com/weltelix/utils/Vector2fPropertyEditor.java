package com.weltelix.utils;

import java.beans.PropertyEditorSupport;

import javax.vecmath.Vector2f;

/**
 * Edits a Vector2f property as text of the form "(x, y)", as StringUtils writes and reads it.
 * Text that does not parse leaves the value as it was.
 */
public class Vector2fPropertyEditor extends PropertyEditorSupport {
    
    @Override
    public String getAsText() {
        return StringUtils.toString(getValue());
    }
    
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The current value is the fallback for text that does not parse. A non-null value that is
        // not a Vector2f makes the cast throw.
        setValue(StringUtils.parseVector2f(text, (Vector2f)getValue()));
    }
}
