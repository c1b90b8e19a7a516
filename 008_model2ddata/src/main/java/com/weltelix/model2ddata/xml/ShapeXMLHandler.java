/*
 * Reads and writes one shape element: a name, a type, an ordered list of points and optional
 * properties. On a Shape start tag the body part handler creates this handler, which gets a shape
 * from the shared factory, empties its point list and sets the name and type from the tag. Each
 * nested point tag is appended to the shape, and a Properties tag goes to a child handler pushed
 * onto the shared stack. The handler pops itself on the Shape end tag, and the static toXML writes
 * the same layout back.
 */
package com.weltelix.model2ddata.xml;

import com.weltelix.model2ddata.Shape;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.StringUtils;

import java.awt.geom.Point2D;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Handler for a shape.
 */
public class ShapeXMLHandler extends XMLHandler {
    private final Shape shape;
    
    public ShapeXMLHandler(XMLFactory factory, StackedXMLHandler h) {
        super(factory, h);
        shape = (Shape)this.factory.createObject(Shape.class);
        // Clearing here means the shape ends up holding only the points read from the XML,
        // whatever the factory put in it.
        shape.getPoints().clear();
    }
    
    public Shape getShape() {
        return shape;
    }
    
    public void setAttributes(Attributes attributes) {
        shape.setName(attributes.getValue("name"));
        // The type attribute is passed to ShapeType.fromString, and toXML writes it from the
        // type's string form.
        shape.setType(Shape.ShapeType.fromString(attributes.getValue("type")));
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if(qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            shape.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        } else if(qName.equals("point")) {
            Point2D.Float p = StringUtils.parsePoint2f(attributes.getValue("value"));
            // Inserting at the current size appends, so points keep document order; three point
            // tags land at indices 0, 1 and 2.
            shape.insertPoint(p, shape.getPoints().size());
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {}
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equals(Shape.class.getSimpleName())) {
            handlerStack.pop();
        }
    }
    
    public static String toXML(Shape shape, int indentLvl) {
        StringBuilder buf = new StringBuilder();
        buf.append(getIndentStr(indentLvl)).append("<").append(Shape.class.getSimpleName());
        if(shape.getName() != null && !shape.getName().equals("")) {
            buf.append(" ").append("name").append("=\"").append(escapeXml(shape.getName())).append("\"");
        }
        // The type is always written, even when the name is left out.
        buf.append(" ").append("type").append("=\"").append(shape.getType()).append("\"");
        buf.append(">\n");
        buf.append(PropertiesXMLHandler.toXML(shape.getProperties(), indentLvl+1));
        // Points are written in list order, and reading appends them in that same order.
        for(int i = 0; i < shape.getPoints().size(); i++) {
            Point2D.Float p = shape.getPoints().get(i);
            buf.append(getIndentStr(indentLvl+1)).append("<").append("point");
            buf.append(" ").append("value").append("=\"").append(StringUtils.toString(p)).append("\"");
            buf.append("/>\n");
        }
        buf.append(getIndentStr(indentLvl)).append("</").append(Shape.class.getSimpleName()).append(">\n");
        return buf.toString();
    }
    
    /**
     * Escape the characters that would break an XML attribute value.
     */
    private static String escapeXml(String s) {
        // The ampersand goes first so that the entities made by the later replacements are not
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
