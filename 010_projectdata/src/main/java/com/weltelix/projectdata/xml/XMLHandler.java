/*
 * Base SAX handler for the project's XML readers. It holds a factory that creates and caches
 * objects by class and a shared stack of handlers, plus static indentation settings used when
 * writing XML.
 */
package com.weltelix.projectdata.xml;

import com.weltelix.projectdata.Properties;

import java.util.HashMap;

import org.openide.util.Exceptions;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLHandler extends DefaultHandler {
    
    public static class XMLFactory {
        
        /**
         * Maps each class to the objects cached under integer ids. Ids are separate per class, so
         * the same id may appear under several classes.
         */
        private final HashMap<Class<?>,HashMap<Integer,Object>> cache = new HashMap<>();
        
        /**
         * Maps a requested class to the class to instantiate. Only Properties is known here; any
         * other class gives null.
         */
        public Class<?> getCreatedClass(Class<?> c) {
            
            Class<?> result = null;
            
            if (c.equals(Properties.class)) {
                result = Properties.class;
            }
            
            return result;
            
        }
        
        public final Object createObject(Class<?> c) {
            Object result = null;
            Class<?> createClass = getCreatedClass(c);
            try {
                // Uses the no-argument constructor. Instantiation errors are reported through the
                // platform exception handler, and the method then returns null.
                result = createClass.newInstance();
            } catch (InstantiationException ex) {
                Exceptions.printStackTrace(ex);
            } catch (IllegalAccessException ex) {
                Exceptions.printStackTrace(ex);
            }
            return result;
        }
        
        public final Object getCachedObject(Class<?> c, int id) {
            HashMap<Integer,Object> objectMap = cache.get(c);
            if (objectMap != null) {
                return objectMap.get(id);
            }
            return null;
        }
        
        public final void cacheObject(Object o, int id) {
            // Keyed by the object's runtime class, so getCachedObject finds a subclass instance
            // only under that subclass.
            HashMap<Integer,Object> objectMap = cache.get(o.getClass());
            if (objectMap == null) {
                objectMap = new HashMap<>();
                cache.put(o.getClass(), objectMap);
            }
            objectMap.put(id, o);
        }
        
    }
    
    /**
     * Shared by all handlers, so changing it affects every later indentation string.
     */
    private static int indent = 4;
    
    protected final XMLFactory factory;
    protected final StackedXMLHandler handlerStack;
    
    public XMLHandler(XMLFactory f, StackedXMLHandler h) {
        factory = f;
        handlerStack = h;
    }
    
    public static int getIndent() {
        return indent;
    }
    
    public static void setIndent(int indent) {
        XMLHandler.indent = indent;
    }
    
    public static String getIndentStr(int indentLvl) {
        // Level 2 with indent 4 gives 8 spaces; level 0 gives none.
        return " ".repeat(indentLvl * indent);
    }
    
    /**
     * Does nothing by default; PropertiesXMLHandler overrides it to read its element's attributes.
     */
    public void setAttributes(Attributes attributes) {
        
    }

}
