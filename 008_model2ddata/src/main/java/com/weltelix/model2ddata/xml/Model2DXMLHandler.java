/*
 * Loads a 2D model from XML and saves it back. The handler creates an empty model through a
 * factory, pushes itself onto a shared handler stack and hands that stack to a SAX parser. Width,
 * height and center tags set model fields directly. BodyPart and Properties tags get child
 * handlers, which are pushed onto the stack and fill objects already attached to the model. Saving
 * goes the other way: toXML walks the model and collects fragments from the body part and
 * properties handlers, and saveFile wraps them in a namespaced root element and writes them to the
 * file.
 */
package com.weltelix.model2ddata.xml;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.FileUtils;
import com.weltelix.utils.StringUtils;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XMLHandler for a 2D model (Model2D).
 *
 */
public class Model2DXMLHandler extends XMLHandler {
    /**
     * Namespace that saveFile puts on the root element; MIME_TYPE is the type parseFile requires
     * before it reads a file.
     */
    public static final String MIME_NS = "http://www.weltelix.com/smed/model2d/";
    public static final String MIME_TYPE = "text/x-model2d+xml";
    
    private final Model2D model;
    
    /**
     * Maps the three model classes to themselves and passes every other class to the parent
     * factory, so the handlers here are given Model2D, BodyPart and Shape as they are.
     */
    static class Model2DXMLFactory extends XMLFactory {
        @Override
        public Class<?> getCreatedClass(Class<?> clazz) {
            Class<?> result = null;
            if(clazz.equals(Model2D.class)) {
                result = Model2D.class;
            } else if(clazz.equals(BodyPart.class)) {
                result = BodyPart.class;
            } else if(clazz.equals(Shape.class)) {
                result = Shape.class;
            } else {
                result = super.getCreatedClass(clazz);
            }
            return result;
        }
    }
    
    public Model2DXMLHandler(StackedXMLHandler h) {
        // Need to create the factory before calling the parent's constructor
        // since our constructor will use it to create the data.
        this(new Model2DXMLFactory(), h);
    }
    
    public Model2DXMLHandler(XMLFactory factory, StackedXMLHandler h) {
        super(factory, h);
        // The model exists from construction, so getModel never returns null, even when parsing is
        // skipped or fails.
        model = (Model2D)this.factory.createObject(Model2D.class);
    }

    /**
     * Parse the provided FileObject and prepare the model for use.
     */
    public void parseFile(FileObject fo) {
        try {
            // A null file, or a file of any other MIME type, is skipped silently, leaving the
            // model empty and unnamed.
            if (fo != null && MIME_TYPE.equals(fo.getMIMEType())) {
                // The name comes from the file, not from the XML; the attributes of the Model2D
                // tag are not read.
                model.setName(fo.getName());
                // Pushed before parsing so that this handler sits beneath any child handlers
                // pushed while the document is read.
                handlerStack.push(this);
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Don't resolve external entities from the parsed document
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = parserFactory.newSAXParser();
                parser.parse(fo.getInputStream(), handlerStack);
            }
        } catch (Exception ex) {
            // Any parse or I/O failure is printed and swallowed, and the model keeps whatever was
            // read before the failure, with no signal to the caller.
            ex.printStackTrace();
        }
    }
    
    /**
     * Parse the provided InputStream and extract the model for use.
     */
    public void parseInputStream(InputStream is) {
        try {
            // Unlike parseFile, this makes no MIME check and does not set the model name.
            handlerStack.push(this);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Don't resolve external entities from the parsed document
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();
            parser.parse(is, handlerStack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Save the model into the passed FileObject.
     * @param model The model to save
     * @param fo The FileObject which will contain the model.
     * @throws IOException If there is a problem writing the output.
     */
    public static void saveFile(Model2D model, FileObject fo) throws IOException {
        // The current file is copied aside before its output stream is opened. The copy is deleted
        // only after all three writes and the close succeed, so a failed write leaves the backup
        // in place.
        File backupFile = FileUtils.copyToBackup(FileUtil.toFile(fo));
        String header = "<root xmlns=\""+MIME_NS+"\">\n";
        // Written in UTF-8, the encoding the parser assumes for a file without a declaration.
        try (OutputStream os = fo.getOutputStream()) {
            os.write(header.getBytes(StandardCharsets.UTF_8));
            // Indent level 1 nests the model one step inside the root element.
            os.write(toXML(model, 1).getBytes(StandardCharsets.UTF_8));
            os.write("</root>\n".getBytes(StandardCharsets.UTF_8));
        }
        // A null backup is checked for, so no delete is attempted then.
        if(backupFile != null) {
            backupFile.delete();
        }
    }
    
    public Model2D getModel() {
        return model;
    }
    
    public void setAttributes(Attributes attributes) {
    }
    
    @Override
    public void startDocument() throws SAXException {
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Elements are matched by qualified name only, so the enclosing root element and any
        // unknown tag fall through every branch and are ignored.
        if(qName.equals(Model2D.class.getSimpleName())) {
            setAttributes(attributes);
        } else if(qName.equals("center")) {
            model.setCenter(StringUtils.parsePoint2f(attributes.getValue("value")));
        } else if(qName.equals("width")) {
            // Float.valueOf throws on a missing or non-numeric value, and that exception ends
            // parsing in the catch of the parse method.
            model.setWidth(Float.valueOf(attributes.getValue("value")));
        } else if(qName.equals("height")) {
            model.setHeight(Float.valueOf(attributes.getValue("value")));
        } else if(qName.equals(BodyPart.class.getSimpleName())) {
            BodyPartXMLHandler bpHandler = new BodyPartXMLHandler(factory, handlerStack);
            bpHandler.setAttributes(attributes);
            // The body part is added before its children are parsed, and its handler keeps filling
            // the same object afterwards.
            model.addBodyPart(bpHandler.getBodyPart());
            handlerStack.push(bpHandler);
        } else if(qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            model.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
        
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {}
    
    /**
     * Nothing is popped here, so this handler stays at the bottom of the stack after the Model2D
     * element closes.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {}
    
    /**
     * Writes width, height, center, properties and then body parts. startElement matches each
     * element by name, so reading does not depend on this order. Widths and heights are appended
     * in float form, for example 2.5 gives value="2.5", which Float.valueOf reads back to the same
     * float.
     */
    public static String toXML(Model2D model, int indentLvl) {
        StringBuilder buf = new StringBuilder();
        buf.append(getIndentStr(indentLvl)).append("<").append(Model2D.class.getSimpleName());
        buf.append(">\n");
        
        buf.append(getIndentStr(indentLvl+1)).append("<").append("width");
        buf.append(" ").append("value").append("=\"").append(model.getWidth()).append("\"");
        buf.append("/>\n");
        
        buf.append(getIndentStr(indentLvl+1)).append("<").append("height");
        buf.append(" ").append("value").append("=\"").append(model.getHeight()).append("\"");
        buf.append("/>\n");
        
        // The center is written with StringUtils.toString and read in startElement with
        // StringUtils.parsePoint2f.
        Point2D.Float p = model.getCenter();
        buf.append(getIndentStr(indentLvl+1)).append("<").append("center");
        buf.append(" ").append("value").append("=\"").append(StringUtils.toString(p)).append("\"");
        buf.append("/>\n");
        
        buf.append(PropertiesXMLHandler.toXML(model.getProperties(), indentLvl+1));
        
        for(BodyPart bp : model.getBodyParts()) {
            buf.append(BodyPartXMLHandler.toXML(bp, indentLvl+1));
        }

        buf.append(getIndentStr(indentLvl)).append("</").append(Model2D.class.getSimpleName()).append(">\n");
        return buf.toString();
    }
}
