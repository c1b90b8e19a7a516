package com.weltelix.utils;

import java.beans.PropertyEditorSupport;

import javax.vecmath.Vector3f;

/**
 * Edits a Vector3f property as text of the form "(x, y, z)", as StringUtils writes and reads it.
 * Text that does not parse leaves the value as it was.
 */
public class Vector3fPropertyEditor extends PropertyEditorSupport {
    
    @Override
    public String getAsText() {
        return StringUtils.toString(getValue());
    }
    
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The current value is the fallback StringUtils returns for bad text. A non-null value
        // that is not a Vector3f makes the cast throw ClassCastException.
        setValue(StringUtils.parseVector3f(text, (Vector3f)getValue()));
    }
}
