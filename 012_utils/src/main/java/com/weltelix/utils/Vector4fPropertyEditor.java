package com.weltelix.utils;

import java.beans.PropertyEditorSupport;

import javax.vecmath.Vector4f;

/**
 * Edits a Vector4f property as text of the form "(x, y, z, w)", as StringUtils writes and reads it.
 * Text that does not parse leaves the value as it was.
 */
public class Vector4fPropertyEditor extends PropertyEditorSupport {
    
    @Override
    public String getAsText() {
        return StringUtils.toString(getValue());
    }
    
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The current value is handed over as the fallback that parseVector4f gives back for text
        // that does not parse.
        setValue(StringUtils.parseVector4f(text, (Vector4f)getValue()));
    }
}
