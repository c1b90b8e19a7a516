/*
 * Saves an entity definition through the parser and parses it back. The definition holds a parent
 * ref, a value with characters that XML must escape, a vector, and one read-only flag. It is
 * written to a .entity file in a local file system rooted at a temporary folder. The nested
 * resolver gives that extension the parser's MIME type, and parseFile is expected to require that
 * type.
 */
package com.weltelix.entitydata.xml;

import com.weltelix.projectdata.Properties;

import javax.vecmath.Vector2f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.MIMEResolver;

public class EntityDefXMLParserTest {

    /**
     * Stands in for the entity editor's namespace registration: files ending in .entity are
     * entity definitions.
     */
    public static class EntityResolver extends MIMEResolver {

        public EntityResolver() {
            super(EntityDefXMLParser.MIME_TYPE);
        }

        @Override
        public String findMIMEType(FileObject fo) {
            // Only the extension decides, and any other file gets null from this resolver.
            return "entity".equals(fo.getExt()) ? EntityDefXMLParser.MIME_TYPE : null;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedDefinitionReadsBackTheSame() throws Exception {
        LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(folder.getRoot());
        FileObject fo = fs.getRoot().createData("car", "entity");

        Properties def = new Properties();
        def.setParentRef("defs/vehicle.entity");
        // The space and the ampersand check that escaping survives the round trip.
        def.setProperty("imageRef", "cars/red & blue.png");
        // The later map comparison and the text check for scale together expect setProperty to
        // keep the vector as its text form "(2.0, 0.5)".
        def.setProperty("scale", new Vector2f(2f, 0.5f));
        def.setProperty("bodyType", "dynamic");
        // Only bodyType is marked read-only, and imageRef is checked to stay editable after
        // reading.
        def.getReadOnlyProperties().add("bodyType");
        EntityDefXMLParser.saveFile(def, fo);

        Properties read = new EntityDefXMLParser().parseFile(fo);
        assertEquals("defs/vehicle.entity", read.getParentRef());
        assertEquals(def.getProperties(), read.getProperties());
        assertEquals("(2.0, 0.5)", read.getProperty("scale"));
        assertTrue(read.getReadOnlyProperties().contains("bodyType"));
        assertFalse(read.getReadOnlyProperties().contains("imageRef"));
        // The backup taken before writing is gone once the write succeeds.
        assertEquals(1, folder.getRoot().list().length);
        // A file of any other type is not read.
        assertNull(new EntityDefXMLParser().parseFile(fs.getRoot().createData("car", "txt")));
    }
}
