/*
 * Reads and writes entity definition files. parseFile checks the file's MIME type and runs a SAX
 * parse through a StackedXMLHandler whose first handler is a PropertiesXMLHandler. It returns the
 * properties that handler collected. saveFile backs up the target file, writes the properties
 * inside a namespaced root element, and deletes the backup once the stream is closed.
 */
package com.weltelix.entitydata.xml;

import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * SAX XML parser for entity definition files (smed)
 */
public class EntityDefXMLParser {

    public static final String MIME_NS = "http://www.entity-editor.example/smed/entity/";
    public static final String MIME_TYPE = "text/x-entity+xml";

    public EntityDefXMLParser() {
    }

    public Properties parseFile(FileObject fo) {
        Properties result = null;

        try {
            // A null file or any other MIME type returns null without parsing.
            if (fo != null && MIME_TYPE.equals(fo.getMIMEType())) {

                StackedXMLHandler handlerStack = new StackedXMLHandler();

                PropertiesXMLHandler propertiesXMLHandler = new PropertiesXMLHandler(handlerStack);
                // The stack starts with the properties handler. Nested handlers such as
                // EntityXMLHandler and JointXMLHandler push their child handlers onto it and pop
                // themselves at their end tags.
                handlerStack.push(propertiesXMLHandler);

                //create a parser that does not resolve external entities
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Both external-entity features are turned off before the parser is built, so they
                // apply to this parse.
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = parserFactory.newSAXParser();
                //parse the input
                try (InputStream is = fo.getInputStream()) {
                    parser.parse(is, handlerStack);
                }

                // Read only after parse returns normally, so a failed parse leaves the result
                // null.
                result = propertiesXMLHandler.getProperties();
            }
        } catch (Exception ex) {
            // Any failure, from parser setup through reading, is printed and then dropped, so the
            // caller sees null.
            ex.printStackTrace();
        }

        return result;
    }

    public static void saveFile(Properties properties, FileObject fo) throws IOException {
        // The backup is taken before the output stream opens. If any write throws, the method
        // exits before the delete at the end and the backup stays on disk.
        File backupFile = FileUtils.copyToBackup(FileUtil.toFile(fo));

        OutputStream os = fo.getOutputStream();

        String header = "<root xmlns=\"" + MIME_NS + "\">\n";
        // Bytes for the header, body and closing tag all come from the platform default charset.
        os.write(header.getBytes());
        os.write(PropertiesXMLHandler.toXML(properties, 1).getBytes());
        os.write("</root>\n".getBytes());

        os.close();

        // Reached only after a successful close; a null backup is skipped.
        if (backupFile != null){backupFile.delete();}
    }
}
