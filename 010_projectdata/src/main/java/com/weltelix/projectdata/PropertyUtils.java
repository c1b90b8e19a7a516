/*
 * PropertyUtils holds static, typed readers over any PropertyContainer. Each reader fetches the
 * raw value by name and parses it when it is a String, since Properties stores text. The raw value
 * is used directly when it already has the target type; otherwise the default is returned. Each
 * reader has a short form with a fixed default: false, 0, 0f, black, or zero vectors. Values of
 * other types, such as the Properties object returned for "parent", fall back to the default.
 */
package com.weltelix.projectdata;

import com.weltelix.utils.StringUtils;

import java.awt.Color;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public abstract class PropertyUtils {
    
    public static boolean getPropertyBoolean(PropertyContainer owner, String name) {
        return getPropertyBoolean(owner, name, false);
    }
    
    /**
     * A Boolean is used as is; a String goes through StringUtils.parseBoolean with the same
     * default.
     */
    public static boolean getPropertyBoolean(PropertyContainer owner, String name, boolean defaultValue) {
        boolean result = defaultValue;
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseBoolean((String)value, defaultValue);
            else if(value instanceof Boolean)
                result = (Boolean)value;
        }
        return result;
    }
    
    public static int getPropertyInt(PropertyContainer owner, String name) {
        return getPropertyInt(owner, name, 0);
    }
    
    /**
     * For example, "42" is parsed to 42 and an Integer 7 gives 7, but a Long or Float value
     * returns defaultValue, because only Integer is accepted.
     */
    public static int getPropertyInt(PropertyContainer owner, String name, int defaultValue) {
        int result = defaultValue;
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseInt((String)value, defaultValue);
            else if(value instanceof Integer)
                result = (Integer)value;
        }
        return result;
    }
    
    public static float getPropertyFloat(PropertyContainer owner, String name) {
        return getPropertyFloat(owner, name, 0f);
    }
    
    /**
     * Only Float is accepted, so a Double value yields defaultValue.
     */
    public static float getPropertyFloat(PropertyContainer owner, String name, float defaultValue) {
        float result = defaultValue;
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseFloat((String)value, defaultValue);
            else if(value instanceof Float)
                result = (Float)value;
        }
        return result;
    }
    
    public static Color getPropertyColor(PropertyContainer owner, String name) {
        return getPropertyColor(owner, name, Color.BLACK);
    }

    /**
     * Strings are parsed through StringUtils.parseColor; a Color value is returned as the same
     * instance, not a copy.
     */
    public static Color getPropertyColor(PropertyContainer owner, String name, Color defaultValue) {
        Color result = defaultValue;
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseColor((String)value, defaultValue);
            else if(value instanceof Color)
                result = (Color)value;
        }
        return result;
    }
    
    public static Vector2f getPropertyVector2f(PropertyContainer owner, String name) {
        return getPropertyVector2f(owner, name, new Vector2f());
    }

    public static Vector2f getPropertyVector2f(PropertyContainer owner, String name, Vector2f defaultValue) {
        // Copies the default first, so when the value is missing or of another type the caller's
        // default vector is not returned and cannot be changed through the result.
        Vector2f result = new Vector2f(defaultValue);
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseVector2f((String)value, defaultValue);
            else if(value instanceof Vector2f)
                result.set((Vector2f)value);
        }
        return result;
    }

    public static Vector3f getPropertyVector3f(PropertyContainer owner, String name) {
        return getPropertyVector3f(owner, name, new Vector3f());
    }

    public static Vector3f getPropertyVector3f(PropertyContainer owner, String name, Vector3f defaultValue) {
        // Same copy rule as the two-component form: a Vector3f value is copied into a new vector,
        // not returned.
        Vector3f result = new Vector3f(defaultValue);
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseVector3f((String)value, defaultValue);
            else if(value instanceof Vector3f)
                result.set((Vector3f)value);
        }
        return result;
    }

    public static Vector4f getPropertyVector4f(PropertyContainer owner, String name) {
        return getPropertyVector4f(owner, name, new Vector4f());
    }
    
    public static Vector4f getPropertyVector4f(PropertyContainer owner, String name, Vector4f defaultValue) {
        // Same copy rule: a Vector4f value is copied into the fresh result.
        Vector4f result = new Vector4f(defaultValue);
        Object value = owner.getProperty(name);
        if(value != null){
            if(value instanceof String)
                result = StringUtils.parseVector4f((String)value, defaultValue);
            else if(value instanceof Vector4f)
                result.set((Vector4f)value);
        }
        return result;
    }
}
