/*
 * Reads and writes a Properties object as XML. During parsing, the Properties element sets
 * parentRef, and each property element adds a name/value pair and can mark it read-only. The
 * closing Properties element pops this handler off the shared stack so the enclosing handler
 * resumes. toXML writes the same shape back, indented through XMLHandler.getIndentStr.
 */
package com.weltelix.projectdata.xml;

import com.weltelix.projectdata.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PropertiesXMLHandler extends XMLHandler {
    
    private final Properties properties;
    
    public PropertiesXMLHandler(StackedXMLHandler h) {
        this(new XMLFactory(), h);
    }
    
    public PropertiesXMLHandler(XMLHandler.XMLFactory f, StackedXMLHandler h) {
        super(f, h);
        // The object comes from the factory, so a factory whose getCreatedClass returns another
        // class can supply it.
        this.properties = (Properties)factory.createObject(Properties.class);
    }
    
    public Properties getProperties() {
        return properties;
    }
    
    @Override
    public void setAttributes(Attributes attributes) {
        properties.setParentRef(attributes.getValue("parentRef"));
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals(Properties.class.getSimpleName())) {
            setAttributes(attributes);
        } else if (qName.equals("property")) {
            properties.setProperty(attributes.getValue("name"), attributes.getValue("value"));
            // Only the exact string true marks a property read-only; a missing attribute leaves it
            // editable.
            if ("true".equals(attributes.getValue("readOnly"))) {
                properties.getReadOnlyProperties().add(attributes.getValue("name"));
            }
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals(Properties.class.getSimpleName())) {
            handlerStack.pop();
        }
    }
    
    public static String toXML(Properties properties, int indentLvl) {
        
        StringBuilder buf = new StringBuilder();
        
        // Nothing is written for an object with no entries and no parentRef, so an empty object
        // adds no element.
        if (!properties.getProperties().isEmpty() || (properties.getParentRef() != null && !properties.getParentRef().isEmpty())) {
            buf.append(getIndentStr(indentLvl)).append("<").append(Properties.class.getSimpleName());
            if (properties.getParentRef() != null && !properties.getParentRef().equals("")) {
                buf.append(" ").append("parentRef").append("=\"").append(escapeXml(properties.getParentRef())).append("\"");
            }
            buf.append(">\n");
            
            for (String name : properties.getProperties().keySet()) {
                buf.append(getIndentStr(indentLvl + 1)).append("<property");
                buf.append(" name=\"").append(escapeXml(name)).append("\"");
                buf.append(" value=\"").append(escapeXml(properties.getProperties().get(name))).append("\"");
                if (properties.getReadOnlyProperties().contains(name)) {
                    buf.append(" readOnly=\"true\"");
                }
                buf.append("/>\n");
            }
            
            buf.append(getIndentStr(indentLvl)).append("</").append(Properties.class.getSimpleName()).append(">\n");
        }
        return buf.toString();
    }
    
    // escapes characters that would break an XML attribute value
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first; otherwise the ampersands of entities added by the later
        // replacements would be escaped again, turning < into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
