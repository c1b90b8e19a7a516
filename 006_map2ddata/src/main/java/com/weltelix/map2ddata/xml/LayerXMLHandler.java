/*
 * Reads one Layer element during stacked SAX parsing, collecting its index attribute, name,
 * properties and nested entities, and writes a layer back as XML. Each nested Entity or Properties
 * element gets its own handler pushed on the shared stack. This handler pops itself at the closing
 * Layer tag. The index read here is handed to the map reader, which uses it to restore layer
 * order.
 */
package com.weltelix.map2ddata.xml;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.xml.EntityXMLHandler;
import com.weltelix.map2ddata.Layer;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LayerXMLHandler extends XMLHandler {
    //
    // Data
    //
    private final Layer        layer;
    /**
     * The position the layer held in the saved map; it stays 0 until setAttributes reads it.
     */
    private int                layerIndex    = 0;

    //
    // Constructors
    //
    public LayerXMLHandler(XMLFactory f, StackedXMLHandler h) {
        super(f, h);
        layer = (Layer)factory.createObject(Layer.class);
    }

    //
    // Getters/Setters
    //
    public Layer getLayer() {
        return layer;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setAttributes(Attributes attributes) {
        layerIndex = StringUtils.parseInt(attributes.getValue("index"));
        layer.setName(attributes.getValue("name"));
    }

    //
    // Implementations
    //
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if(qName.equals(Entity.class.getSimpleName())) {
            EntityXMLHandler entityHandler = new EntityXMLHandler(factory, handlerStack);
            entityHandler.setAttributes(attributes);
            // Entities are added in document order, and addEntity drops one already in the layer.
            layer.addEntity(entityHandler.getEntity());
            handlerStack.push(entityHandler);
        } else if(qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            layer.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException { }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Only the closing Layer tag pops this handler; any other closing tag is ignored.
        if(qName.equals(Layer.class.getSimpleName())) {
            handlerStack.pop();
        }
    }

    public static String toXML(Layer layer, int indentLvl, int layerIndex) {
        StringBuilder buf = new StringBuilder();
        buf.append(getIndentStr(indentLvl)).append("<").append(Layer.class.getSimpleName());
        // The index attribute is always written and comes from the caller, which passes the
        // layer's position in the map so that reading restores that order.
        buf.append(" ").append("index").append("=\"").append(layerIndex)
                .append("\"");
        if(layer.getName() != null && !layer.getName().equals("")) {
            buf.append(" ").append("name").append("=\"").append(StringUtils.escapeXml(layer.getName()))
                    .append("\"");
        }
        buf.append(">\n");
        buf.append(PropertiesXMLHandler.toXML(layer.getProperties(), indentLvl + 1));
        // Entities follow the properties block, one element each at the next indent level, in list
        // order.
        for(Entity e : layer.getEntities()) {
            buf.append(EntityXMLHandler.toXML(e, indentLvl + 1));
        }
        buf.append(getIndentStr(indentLvl)).append("</").append(Layer.class.getSimpleName())
                .append(">\n");
        return buf.toString();
    }
}
