/*
 * Reads one Camera element during stacked SAX parsing and writes a camera back as XML. The
 * constructor makes the camera through the factory, and setAttributes takes its name. A nested
 * Properties element is handed to a pushed PropertiesXMLHandler. This handler pops itself from the
 * stack at the closing Camera tag.
 */
package com.weltelix.map2ddata.xml;

import com.weltelix.map2ddata.Camera;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CameraXMLHandler extends XMLHandler {
    //
    // Data
    //
    private final Camera camera;

    //
    // Constructors
    //
    public CameraXMLHandler(XMLFactory f, StackedXMLHandler h) {
        super(f, h);
        camera = (Camera)factory.createObject(Camera.class);
    }

    //
    // Getters / Setters
    //
    public Camera getCamera() {
        return camera;
    }

    //
    // Implementation
    //
    public void setAttributes(Attributes attributes) {
        // Sets the name even when the attribute is absent, so a missing attribute gives a null
        // name.
        camera.setName(attributes.getValue("name"));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if(qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            // The camera takes the handler's Properties object at the start tag, and the handler
            // is then pushed so the element's nested content goes to it.
            camera.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException { }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equals(Camera.class.getSimpleName())) {
            handlerStack.pop();
        }
    }

    public static String toXML(Camera camera, int indentLvl) {
        StringBuilder buf = new StringBuilder();
        buf.append(getIndentStr(indentLvl)).append("<").append(Camera.class.getSimpleName());
        // The name attribute is left out when null or empty; element names come from
        // getSimpleName, so they match what startElement compares.
        if(camera.getName() != null && !camera.getName().equals("")) {
            buf.append(" ").append("name").append("=\"").append(StringUtils.escapeXml(camera.getName()))
                    .append("\"");
        }
        buf.append(">\n");
        buf.append(PropertiesXMLHandler.toXML(camera.getProperties(), indentLvl + 1));
        buf.append(getIndentStr(indentLvl)).append("</").append(Camera.class.getSimpleName())
                .append(">\n");
        return buf.toString();
    }
}
