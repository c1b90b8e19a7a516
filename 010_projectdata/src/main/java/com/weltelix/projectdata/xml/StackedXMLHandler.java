package com.weltelix.projectdata.xml;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The handler given to the SAX parser. It forwards every event to the XMLHandler on top of its
 * stack, reading the top again for each event. A parent configures a child before pushing it, and
 * the child pops itself at its own closing tag. Events that arrive on an empty stack are ignored.
 */
public class StackedXMLHandler extends DefaultHandler {
    
    /**
     * Every event reads the top afresh, so a push or pop made inside one event takes effect from
     * the next event on.
     */
    private final ArrayDeque<XMLHandler> stack = new ArrayDeque<>();
    
    public void push(XMLHandler h) {
        stack.push(h);
    }
    
    public XMLHandler pop() {
        // ArrayDeque.pop throws NoSuchElementException on an empty stack, so each child must pop
        // only itself, once.
        return stack.pop();
    }
    
    @Override
    public void startDocument() throws SAXException {
        XMLHandler h = stack.peek();
        if (h != null) {
            h.startDocument();
        }
    }
    
    @Override
    public void endDocument() throws SAXException {
        XMLHandler h = stack.peek();
        if (h != null) {
            h.endDocument();
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        XMLHandler h = stack.peek();
        if (h != null) {
            h.startElement(uri, localName, qName, attributes);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The child that pops itself in this call gets its own closing tag, so the parent below
        // never sees that end tag.
        XMLHandler h = stack.peek();
        if (h != null) {
            h.endElement(uri, localName, qName);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        XMLHandler h = stack.peek();
        if (h != null) {
            h.characters(ch, start, length);
        }
    }
}
