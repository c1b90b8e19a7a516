package com.weltelix.projectexplorer.xml;

import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;
import com.weltelix.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is responsible for saving/reading {@link SMEDProject}.
 */
public class SMEDProjectXMLHandler extends XMLHandler {
    /** The Mime Type for the {@link SMEDProject} */
    public static final String MIME_TYPE = "text/x-project+xml";
    public static final String MIME_NS = "http://www.weltelix.com/smed/project/";
    
    private Properties properties = null;

    private FileObject projectDir = null;
    private final HashSet<FileObject> imageLinks = new HashSet<FileObject>();
    
    private boolean imagelinksElement = false;
    private boolean filenameElement = false;
    private final StringBuilder filename = new StringBuilder();
        
    /**
     * Constructor
     * 
     * @param projectDir
     * @param h 
     */
    public SMEDProjectXMLHandler(FileObject projectDir, StackedXMLHandler h) {
        super(new XMLFactory(), h);
        this.projectDir = projectDir;
    }

    /**
     * Parses a file looking for a {@link SMEDProject}.
     * 
     * @param fo the file to parse
     */
    public void parseFile(FileObject fo) {
        try {
            // Files of any other MIME type are left unparsed, leaving the image links empty and
            // the properties null.
            if(fo.getMIMEType().equals(MIME_TYPE)) {
                // This handler must be on the stack before parsing starts, since the stack
                // forwards every SAX event to whichever handler is on top.
                handlerStack.push(this);
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // external entities are not resolved
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = parserFactory.newSAXParser();
                parser.parse(fo.getInputStream(), handlerStack);
            }
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(SMEDProjectXMLHandler.class.getSimpleName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            // A broken file gives no properties, so the project keeps its defaults.
            properties = null;
            Logger.getLogger(SMEDProjectXMLHandler.class.getSimpleName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SMEDProjectXMLHandler.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Saves a project to the given file.
     * 
     * @param project the project
     * @param fo the file
     * @throws IOException 
     */
    public static void saveFile(SMEDProject project, FileObject fo) throws IOException {
        // Written in UTF-8, the encoding the parser assumes for a file without a declaration; the
        // stream is closed also when a write fails.
        try (OutputStream os = fo.getOutputStream()) {
            // The root element carries the project namespace; toXML writes only the children, so
            // this wrapper is needed for a complete document.
            os.write(("<root xmlns=\"" + MIME_NS + "\">\n").getBytes(StandardCharsets.UTF_8));
            // Content starts at indent level 1 because it sits inside root.
            os.write(SMEDProjectXMLHandler.toXML(project, 1).getBytes(StandardCharsets.UTF_8));
            os.write("</root>\n".getBytes(StandardCharsets.UTF_8));
        }
    }
    
    public HashSet<FileObject> getImageLinks() {
        return imageLinks;
    }
    
    public Properties getProperties() {
        return properties;
    }
    
    /**
     * No-op
     * 
     * @param attributes 
     */
    public void setAttributes(Attributes attributes) { }

    /**
     * No-op;
     * 
     * @throws SAXException 
     */
    @Override
    public void startDocument() throws SAXException { }

    /**
     * @param uri       the namespace uri
     * @param localName the local name
     * @param qName     the name
     * @param attributes the attributes
     * @throws SAXException 
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if(qName.equals("imagelinks")) {
            imagelinksElement = true;
        } else if(qName.equals("filename")) {
            filenameElement = true;
            filename.setLength(0);
        } else if(qName.equals(Properties.class.getSimpleName())) {
            // A Properties element is handed to its own handler pushed on top of the stack, so its
            // nested elements never reach this handler.
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            // The properties object is taken at the start tag and is expected to be filled in by
            // the pushed handler as parsing goes on.
            properties = propHandler.getProperties();
            handlerStack.push(propHandler);
        }
    }

    /**
     * @param ch the characters
     * @param start the start location
     * @param length the number of characters
     * @throws SAXException 
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Only text inside a filename element nested in imagelinks is read; a filename elsewhere
        // is ignored because both flags must be set.
        if(imagelinksElement && filenameElement) {
            // SAX may split one text node across several characters calls, so the pieces are
            // gathered and the name is looked up at the end tag.
            filename.append(ch, start, length);
        }
    }
    
    /**
     * Will handle the end tag of the current document handled by this handler.
     * 
     * @param uri       the namespace uri
     * @param localName the local name
     * @param qName     the name
     * @throws SAXException 
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equals("imagelinks")) {
            imagelinksElement = false;
        } else if(qName.equals("filename")) {
            if(imagelinksElement) {
                // Paths are resolved against the project directory; a name that does not exist
                // there is skipped, and the set drops a repeated link.
                FileObject fo = projectDir.getFileObject(filename.toString());
                if(fo != null) {
                    imageLinks.add(fo);
                }
            }
            filenameElement = false;
        }
    }
 
    /**
     * Will render a {@link SMEDProject} to XML.
     * 
     * @param project the project
     * @param indentLvl the new indent level
     * @return the XML representation
     */
    public static String toXML(SMEDProject project, int indentLvl) {
        StringBuilder buf = new StringBuilder();
        // Properties are written one level deeper than imagelinks, at indentLvl + 1.
        buf.append(PropertiesXMLHandler.toXML(project.getProperties(), indentLvl + 1));
        buf.append(getIndentStr(indentLvl)).append("<").append("imagelinks").append(">\n");
        for(FileObject fo : project.getImageLinks()) {
            // Links are stored relative to the project directory, matching how characters resolves
            // them on reading.
            String path = FileUtils.relativize(FileUtil.toFile(fo), FileUtil.toFile(project.getProjectDirectory()));
            buf.append(getIndentStr(indentLvl + 1)).append("<filename>");
            buf.append(StringUtils.escapeXml(path));
            buf.append("</filename>\n");
        }
        buf.append(getIndentStr(indentLvl)).append("</").append("imagelinks").append(">\n");

        return buf.toString();
    }
}
