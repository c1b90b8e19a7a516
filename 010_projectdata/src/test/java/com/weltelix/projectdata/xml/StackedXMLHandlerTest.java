/*
 * Drives StackedXMLHandler with the JDK's SAX parser and checks three things. A parent that pushes
 * a PropertiesXMLHandler at a Properties element sees none of the child's events and takes over
 * again at the next sibling. Events that arrive after the stack has emptied are dropped without
 * failing the parse. Text written by PropertiesXMLHandler.toXML parses back to equal values,
 * parent reference and read-only names.
 */
package com.weltelix.projectdata.xml;

import com.weltelix.projectdata.Properties;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;

import static org.junit.Assert.*;

public class StackedXMLHandlerTest {
    
    /**
     * A parent that hands a Properties element to a child, as the project and map handlers do.
     */
    private static class ParentHandler extends XMLHandler {
        /**
         * Records start tags as "<name", end tags as "/name" and each run of text as it arrives,
         * so the order of events can be compared as one list.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Kept so the test can read what the child parsed.
         */
        PropertiesXMLHandler child;
        
        ParentHandler(StackedXMLHandler h) {
            super(new XMLFactory(), h);
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            events.add("<" + qName);
            // The child gets the attributes before the push, because the following events go to
            // the new top of the stack. The parent therefore records "<Properties" but neither the
            // property element nor "/Properties".
            if (qName.equals("Properties")) {
                child = new PropertiesXMLHandler(factory, handlerStack);
                child.setAttributes(attributes);
                handlerStack.push(child);
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) {
            events.add("/" + qName);
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            events.add(new String(ch, start, length));
        }
    }
    
    /**
     * Encodes the text as UTF-8 and gives the stack to the parser as its DefaultHandler.
     */
    private static void parse(String xml, StackedXMLHandler stack) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), stack);
    }
    
    @Test
    public void childGetsItsElementsAndPopsItselfBackToTheParent() throws Exception {
        StackedXMLHandler stack = new StackedXMLHandler();
        ParentHandler parent = new ParentHandler(stack);
        stack.push(parent);
        
        parse("<root><Properties parentRef=\"base\"><property name=\"a\" value=\"1\"/></Properties><after>text</after></root>", stack);
        
        // The list holds no entries for the property element or for the Properties closing tag,
        // which shows the child received them and popped itself. The entries "<after" and "text"
        // come after the pop and reach the parent.
        assertEquals(List.of("<root", "<Properties", "<after", "text", "/after", "/root"), parent.events);
        assertEquals("base", parent.child.getProperties().getParentRef());
        assertEquals("1", parent.child.getProperties().getProperty("a"));
    }
    
    @Test
    public void eventsOnAnEmptyStackAreIgnored() throws Exception {
        StackedXMLHandler stack = new StackedXMLHandler();
        PropertiesXMLHandler handler = new PropertiesXMLHandler(stack);
        stack.push(handler);
        
        // The handler pops itself at </Properties>; </root> then arrives on an empty stack.
        parse("<root><Properties><property name=\"a\" value=\"1\"/></Properties>tail</root>", stack);
        
        // The test passes only if the empty-stack events raise nothing. Values parsed before the
        // pop stay readable.
        assertEquals("1", handler.getProperties().getProperty("a"));
    }
    
    @Test
    public void propertiesWrittenByToXMLReadBack() throws Exception {
        Properties parent = new Properties();
        parent.setProperty("inherited", "x");
        Properties properties = new Properties();
        properties.setParent(parent);
        properties.setParentRef("base");
        // The values contain characters that XML must escape (&, < and >, and quotes), so reading
        // them back tests the escaping in both directions.
        properties.setProperty("a", "1 & <2>");
        properties.setProperty("b", "\"q\"");
        properties.getReadOnlyProperties().add("b");
        
        StackedXMLHandler stack = new StackedXMLHandler();
        PropertiesXMLHandler handler = new PropertiesXMLHandler(stack);
        stack.push(handler);
        // Level 1 is wrapped in a root element, so the text sits inside an enclosing element as it
        // would in a real file.
        parse("<root>\n" + PropertiesXMLHandler.toXML(properties, 1) + "</root>", stack);
        
        Properties read = handler.getProperties();
        assertEquals(properties.getProperties(), read.getProperties());
        assertEquals("base", read.getParentRef());
        assertEquals(properties.getReadOnlyProperties(), read.getReadOnlyProperties());
        // Top-level elements are written without indent.
        assertTrue(PropertiesXMLHandler.toXML(properties, 0).startsWith("<Properties"));
    }
}
