/*
 * Reads and writes one body part element of a 2D model file. While the model is being parsed, a
 * BodyPart start tag creates this handler, which gets an empty body part from the shared factory
 * and names it from the tag. Each nested Shape or Properties element gets the matching child
 * handler, whose object is attached to the body part at once before that handler is pushed onto
 * the shared handler stack. The handler pops itself on its own end tag, and the static toXML
 * writes the same structure back with properties first and then shapes in list order.
 */
package com.weltelix.model2ddata.xml;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Shape;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Handler for a body part.
 */
public class BodyPartXMLHandler extends XMLHandler {
    private final BodyPart bodyPart;
    
    public BodyPartXMLHandler(XMLFactory factory, StackedXMLHandler h) {
        super(factory, h);
        bodyPart = (BodyPart)this.factory.createObject(BodyPart.class);
    }
    
    public BodyPart getBodyPart() {
        return bodyPart;
    }
    
    /**
     * SAX getValue returns null for an absent attribute, so a part written without a name reads
     * back with a null name.
     */
    public void setAttributes(Attributes attributes) {
        bodyPart.setName(attributes.getValue("name"));
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if(qName.equals(Shape.class.getSimpleName())) {
            ShapeXMLHandler shapeHandler = new ShapeXMLHandler(factory, handlerStack);
            shapeHandler.setAttributes(attributes);
            // The shape is attached before its points and properties are read, and the child
            // handler keeps filling the same object afterwards.
            bodyPart.addShape(shapeHandler.getShape());
            handlerStack.push(shapeHandler);
        } else if(qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            bodyPart.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {}
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equals(BodyPart.class.getSimpleName())) {
            // End tags other than BodyPart leave the stack untouched here.
            handlerStack.pop();
        }
    }
    
    public static String toXML(BodyPart bodyPart, int indentLvl) {
        StringBuilder buf = new StringBuilder();
        buf.append(getIndentStr(indentLvl)).append("<").append(BodyPart.class.getSimpleName());
        // A null or empty name is left out entirely rather than written as an empty attribute.
        if(bodyPart.getName() != null && !bodyPart.getName().equals("")) {
            buf.append(" ").append("name").append("=\"").append(escapeXml(bodyPart.getName())).append("\"");
        }
        buf.append(">\n");
        buf.append(PropertiesXMLHandler.toXML(bodyPart.getProperties(), indentLvl+1));
        for(Shape s : bodyPart.getShapes()) {
            buf.append(ShapeXMLHandler.toXML(s, indentLvl+1));
        }
        buf.append(getIndentStr(indentLvl)).append("</").append(BodyPart.class.getSimpleName()).append(">\n");
        return buf.toString();
    }
    
    /**
     * Escape the characters that would break an XML attribute value.
     */
    private static String escapeXml(String s) {
        // The ampersand is replaced first. Doing it later would re-escape the entities just
        // produced, so a<b would become a&amp;lt;b instead of a&lt;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
