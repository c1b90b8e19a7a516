/*
 * Checks that the point and vector property editors write their values as text of the form "(x,
 * y)" and read that text back to an equal value, and that unparseable text leaves the value as it
 * was.
 */
package com.weltelix.utils;

import java.awt.geom.Point2D;
import java.beans.PropertyEditor;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.junit.Test;

import static org.junit.Assert.*;

public class PropertyEditorsTest {
    
    /**
     * The editor is set to a different value before parsing, so an equal result can only come from
     * the text.
     */
    private static void assertRoundTrip(PropertyEditor editor, Object value, String text, Object other) {
        editor.setValue(value);
        assertEquals(text, editor.getAsText());
        editor.setValue(other);
        editor.setAsText(text);
        assertEquals(value, editor.getValue());
    }
    
    @Test
    public void textRoundTrip() {
        assertRoundTrip(new PointFloatPropertyEditor(), new Point2D.Float(1.5f, -2f), "(1.5, -2.0)", new Point2D.Float());
        assertRoundTrip(new Vector2fPropertyEditor(), new Vector2f(1.5f, -2f), "(1.5, -2.0)", new Vector2f());
        assertRoundTrip(new Vector3fPropertyEditor(), new Vector3f(0.25f, 0.5f, 1f), "(0.25, 0.5, 1.0)", new Vector3f());
        assertRoundTrip(new Vector4fPropertyEditor(), new Vector4f(1f, 1f, 1f, 0.5f), "(1.0, 1.0, 1.0, 0.5)", new Vector4f());
    }
    
    @Test
    public void textThatDoesNotParseKeepsTheValueInANewInstance() {
        // Parsing "four" fails, so the editor's value stays equal to (3, 4).
        Vector2f value = new Vector2f(3f, 4f);
        Vector2fPropertyEditor editor = new Vector2fPropertyEditor();
        editor.setValue(value);
        editor.setAsText("(3, four)");
        assertEquals(value, editor.getValue());
        // The test expects setAsText to store a new, equal instance rather than keep the original
        // object.
        assertNotSame(value, editor.getValue());
    }
}
