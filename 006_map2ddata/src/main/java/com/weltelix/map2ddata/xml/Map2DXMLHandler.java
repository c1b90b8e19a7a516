/*
 * Loads a Map2D from a file and saves it back as XML. parseFile pushes this handler on a handler
 * stack and feeds a SAX parser into that stack. On Camera, Layer and Properties start tags it
 * builds child objects, pushes a handler for each and attaches the result to the map. Layer
 * positions from the file are collected and applied once the Map2D element closes. saveFile keeps
 * a backup copy while it writes the root wrapper and the toXML output.
 */
package com.weltelix.map2ddata.xml;

import com.weltelix.entitydata.AssociationJoint;
import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.PrismaticJoint;
import com.weltelix.entitydata.RevoluteJoint;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.FileUtils;
import com.weltelix.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Map2DXMLHandler extends XMLHandler {
    //
    // Constants
    //
    public static final String            MIME_NS              =
            "http://www.studio.example/smed/map2d/";
    /**
     * parseFile reads only a file object that reports this MIME type; any other file is skipped
     * without a message.
     */
    public static final String            MIME_TYPE            =
            "text/x-map2d+xml";

    /**
     * Returns the same class for the map, camera, layer, entity and five joint types it lists, and
     * leaves every other class to the superclass.
     */
    static class Map2DXMLFactory extends XMLFactory {

        @Override
        public Class<?> getCreatedClass(Class<?> c) {
            Class<?> result = null;
            if(c.equals(Map2D.class)) {
                result = Map2D.class;
            } else if(c.equals(Camera.class)) {
                result = Camera.class;
            } else if(c.equals(Layer.class)) {
                result = Layer.class;
            } else if(c.equals(Entity.class)) {
                result = Entity.class;
            } else if(c.equals(DistanceJoint.class)) {
                result = DistanceJoint.class;
            } else if(c.equals(WeldJoint.class)) {
                result = WeldJoint.class;
            } else if(c.equals(AssociationJoint.class)) {
                result = AssociationJoint.class;
            } else if(c.equals(RevoluteJoint.class)) {
                result = RevoluteJoint.class;
            } else if(c.equals(PrismaticJoint.class)) {
                result = PrismaticJoint.class;
            } else {
                result = super.getCreatedClass(c);
            }
            return result;
        }
    }

    //
    // Data
    //
    private final Map2D               map;
    /**
     * Holds the index attribute of each layer in the order its Layer tag was read; the value at
     * position i is the target slot for the i-th layer added.
     */
    private final ArrayList<Integer>  layerIndices         =
            new ArrayList<Integer>();

    //
    // Constructors
    //
    public Map2DXMLHandler(StackedXMLHandler h) {
        this(new Map2DXMLFactory(), h);
    }

    public Map2DXMLHandler(XMLFactory f, StackedXMLHandler h) {
        super(f, h);
        map = (Map2D)factory.createObject(Map2D.class);
    }

    public void parseFile(FileObject fo) {
        try {
            if(fo != null && MIME_TYPE.equals(fo.getMIMEType())) {
                // The file name is the default map name; a name attribute on the Map2D element
                // replaces it later.
                map.setName(fo.getName());
                // Must push here to handle endElements for XML file.
                handlerStack.push(this);
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // These three settings turn off external general entities, external parameter
                // entities and loading of an external DTD.
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser parser =
                        parserFactory.newSAXParser();
                parser.parse(fo.getInputStream(), handlerStack);
            }
        } catch(Exception ex) {
            // Any failure, including an unsupported feature name or malformed XML, is only
            // printed; the map keeps whatever was read before it.
            ex.printStackTrace();
        }
    }

    public static void saveFile(Map2D map, FileObject fo)
            throws IOException {
        // The old file is copied aside first and the copy is deleted only after the write
        // completes; if writing throws, the IOException leaves the backup in place.
        File backupFile = FileUtils.copyToBackup(FileUtil.toFile(fo));
        String header = "<root xmlns=\"" +
                MIME_NS + "\">\n";
        try (OutputStream os = fo.getOutputStream()) {
            os.write(header.getBytes(StandardCharsets.UTF_8));
            // The map is written at indent level 1 inside the root element, all encoded as UTF-8.
            os.write(toXML(map, 1).getBytes(StandardCharsets.UTF_8));
            os.write("</root>\n".getBytes(StandardCharsets.UTF_8));
        }
        if(backupFile != null) {
            backupFile.delete();
        }
    }

    //
    // Accessors
    //
    public Map2D getMap2D() {
        return map;
    }

    public void setAttributes(Attributes attributes) {
        // Unlike the camera and layer handlers, this one keeps the current name when the name
        // attribute is missing.
        if(attributes.getValue("name") != null) {
            map.setName(attributes.getValue("name"));
        }
    }

    //
    // Implementations
    //
    @Override
    public void startDocument() throws SAXException { }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if(qName.equals(Map2D.class.getSimpleName())) {
            setAttributes(attributes);
        } else if(qName.equals(Camera.class.getSimpleName())) {
            CameraXMLHandler cameraHandler = new CameraXMLHandler(factory, handlerStack);
            cameraHandler.setAttributes(attributes);
            map.addCamera(cameraHandler.getCamera());
            handlerStack.push(cameraHandler);
        } else if(qName.equals(Layer.class.getSimpleName())) {
            LayerXMLHandler layerHandler = new LayerXMLHandler(factory, handlerStack);
            layerHandler.setAttributes(attributes);
            map.addLayer(layerHandler.getLayer());
            // Recorded in read order for the reorder at the Map2D closing tag.
            layerIndices.add(layerHandler.getLayerIndex());
            handlerStack.push(layerHandler);
        } else if(qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            map.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException { }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if(qName.equals(Map2D.class.getSimpleName())) {
            // Layer i goes to slot layerIndices[i]: layers read as L0 with index 1 and L1 with
            // index 0 end as [L1, L0].
            map.reorderLayers(layerIndices.toArray(new Integer[layerIndices.size()]));
            handlerStack.pop();
        }
    }

    public static String toXML(Map2D map, int indentLvl) {
        StringBuilder buf = new StringBuilder();
        buf.append(getIndentStr(indentLvl)).append("<").append(Map2D.class.getSimpleName());
        if(map.getName() != null && !map.getName().equals("")) {
            buf.append(" ").append("name").append("=\"").append(StringUtils.escapeXml(map.getName()))
                    .append("\"");
        }
        buf.append(">\n");
        buf.append(PropertiesXMLHandler.toXML(map.getProperties(), indentLvl + 1));
        // Properties come first, then cameras in list order, then layers.
        for(Camera camera : map.getCameras()) {
            buf.append(CameraXMLHandler.toXML(camera, indentLvl + 1));
        }
        // Each layer is written with its list position as its index, which the reader uses to
        // rebuild the same order.
        for(int i = 0; i < map.getLayers().size(); i++) {
            buf.append(LayerXMLHandler.toXML(map.getLayers().get(i), indentLvl + 1, i));
        }
        buf.append(getIndentStr(indentLvl)).append("</").append(Map2D.class.getSimpleName())
                .append(">\n");
        return buf.toString();
    }
}
