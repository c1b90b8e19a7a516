/*
 * Converts values to and from text: points as "(x, y)" and colors as "(r, g, b)". Lenient parsers
 * read these forms and plain numbers or booleans, returning the caller's default instead of
 * throwing on bad input. An escaper prepares text for XML attribute values.
 */
package com.weltelix.utils;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public abstract class StringUtils {
    static public boolean areEqual(String s1, String s2) {
        // Null-safe: two nulls are equal, and null never equals a non-null string.
        return (s1 == s2) || (s1 != null && s1.equals(s2));
    }
    
    /**
     * Null gives null; points and colors get the parenthesized forms the parsers read, and any
     * other object gives its own toString.
     */
    static public String toString(Object obj) {
        if(obj == null) {
            return null;
        } else if(obj instanceof String) {
            return (String)obj;
        } else if(obj instanceof Point2D.Float) {
            return toString((Point2D.Float)obj);
        } else if(obj instanceof Color) {
            return toString((Color)obj);
        } else {
            return obj.toString();
        }
    }
    
    static public String toString(Point2D.Float p) {
        return "(" + p.x + ", " + p.y + ")";
    }
    
    static public String toString(Color c) {
        // Alpha is not written, so a round trip through parseColor gives an opaque color.
        return "(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
    }
    
    static public Vector2f parseVector2f(String s) {
        return parseVector2f(s, new Vector2f());
    }
    
    /**
     * Works on a copy so the caller's default is never modified. The minimum length of 5 fits
     * "(a,b)". Components after the second are ignored. Float.valueOf skips surrounding
     * whitespace, so "(1.5, 2)" gives (1.5, 2.0). All values are parsed before set runs, so a bad
     * component leaves the whole default in place.
     */
    static public Vector2f parseVector2f(String s, Vector2f defaultValue) {
        Vector2f v = new Vector2f(defaultValue);
        if(s != null && !s.isEmpty() && s.contains(",") && s.length() >= 5 && s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length()-1);
            String[] ss = s.split(",");
            if(ss.length >= 2) {
                try {
                    v.set(Float.valueOf(ss[0]), Float.valueOf(ss[1]));
                } catch(NumberFormatException ex) {
                }
            }
            
        }
        return v;
    }
    
    static public Vector3f parseVector3f(String s) {
        return parseVector3f(s, new Vector3f());
    }
    
    static public Vector3f parseVector3f(String s, Vector3f defaultValue) {
        Vector3f v = new Vector3f(defaultValue);
        // Minimum length 7 fits "(a,b,c)"; otherwise it parses like parseVector2f.
        if(s != null && !s.isEmpty() && s.contains(",") && s.length() >= 7 && s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length()-1);
            String[] ss = s.split(",");
            if(ss.length >= 3) {
                try {
                    v.set(Float.valueOf(ss[0]), Float.valueOf(ss[1]), Float.valueOf(ss[2]));
                } catch(NumberFormatException ex) {
                }
            }
        }
        return v;
    }
    
    static public Vector4f parseVector4f(String s) {
        return parseVector4f(s, new Vector4f());
    }
    
    static public Vector4f parseVector4f(String s, Vector4f defaultValue) {
        Vector4f v = new Vector4f(defaultValue);
        // Minimum length 9 fits "(a,b,c,d)".
        if(s != null && !s.isEmpty() && s.contains(",") && s.length() >= 9 && s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length()-1);
            String[] ss = s.split(",");
            if(ss.length >= 4) {
                try {
                    v.set(Float.valueOf(ss[0]), Float.valueOf(ss[1]), Float.valueOf(ss[2]), Float.valueOf(ss[3]));
                } catch(NumberFormatException ex) {
                }
            }
        }
        return v;
    }
    
    static public Point2D.Float parsePoint2f(String s) {
        return parsePoint2f(s, new Point2D.Float());
    }
    
    static public Point2D.Float parsePoint2f(String s, Point2D.Float defaultValue) {
        Point2D.Float p = new Point2D.Float(defaultValue.x, defaultValue.y);
        if(s != null && !s.isEmpty() && s.contains(",") && s.length() >= 5 && s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length()-1);
            String[] ss = s.split(",");
            if(ss.length >= 2) {
                try {
                    p.setLocation(Float.valueOf(ss[0]), Float.valueOf(ss[1]));
                } catch(NumberFormatException ex) {
                }
            }
        }
        return p;
    }
    
    static public Color parseColor(String s) {
        return parseColor(s, Color.BLACK);
    }
    
    /**
     * Components are integers from 0 to 255, as toString(Color) writes them; other values give the
     * default.
     */
    static public Color parseColor(String s, Color defaultValue) {
        Color c = defaultValue;
        if(s != null && !s.isEmpty() && s.contains(",") && s.length() >= 7 && s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length()-1);
            String[] ss = s.split(",");
            if(ss.length >= 3) {
                try {
                    // Integer.valueOf rejects spaces, hence trim. The catch covers both
                    // NumberFormatException and the Color constructor's error for values outside 0
                    // to 255, so "(300, 0, 0)" gives the default.
                    c = new Color(Integer.valueOf(ss[0].trim()), Integer.valueOf(ss[1].trim()), Integer.valueOf(ss[2].trim()));
                } catch(IllegalArgumentException ex) {
                }
            }
        }
        return c;
    }
    
    /**
     * Escapes the characters that would break an XML attribute value.
     */
    static public String escapeXml(String s) {
        // The ampersand is replaced first so the ampersands added by the later replacements are
        // not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    static public int parseInt(String s) {
        return parseInt(s, 0);
    }
    
    static public int parseInt(String s, int defaultValue) {
        int result = defaultValue;
        if(s != null && !s.isEmpty()) {
            try {
                // Integer.valueOf rejects surrounding spaces and out-of-range values, so " 5" and
                // "3000000000" both give the default.
                result = Integer.valueOf(s);
            } catch(NumberFormatException ex) {
            }
        }
        
        return result;
    }
    
    static public float parseFloat(String s) {
        return parseFloat(s, 0.0f);
    }
    
    static public float parseFloat(String s, float defaultValue) {
        float result = defaultValue;
        if(s != null && !s.isEmpty()) {
            try {
                // Unlike parseInt, surrounding whitespace is accepted.
                result = Float.valueOf(s);
            } catch(NumberFormatException ex) {
            }
        }
        
        return result;
    }
    
    static public boolean parseBoolean(String s) {
        return parseBoolean(s, false);
    }
    
    static public boolean parseBoolean(String s, boolean defaultValue) {
        boolean result = defaultValue;
        if(s != null && !s.isEmpty()) {
            try {
                // Boolean.valueOf never throws, so the default applies only to null or empty
                // input; any other text except "true" in any case gives false, even when the
                // default is true.
                result = Boolean.valueOf(s);
            } catch(NumberFormatException ex) {
            }
        }
        
        return result;
    }
    
}
