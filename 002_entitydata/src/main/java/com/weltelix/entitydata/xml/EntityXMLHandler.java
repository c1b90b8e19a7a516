/*
 * SAX handler that builds one Entity from an Entity element and writes one back. On a Joint or
 * Properties child it creates the matching handler, attaches that handler's result to the entity
 * at once, and pushes the handler onto the stack for the nested content. At the closing Entity tag
 * it pops itself. toXML writes the reverse: an Entity element holding the properties block and one
 * Joint element per joint.
 */
package com.weltelix.entitydata.xml;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX XML handler for entity definitions
 */
public class EntityXMLHandler extends XMLHandler {
    private final Entity entity;

    public EntityXMLHandler(XMLFactory factory, StackedXMLHandler handlerStack) {
        super(factory, handlerStack);
        // The entity is created with the handler, before any attribute or child element is read.
        entity = (Entity) this.factory.createObject(Entity.class);
    }

    public Entity getEntity() {
        return entity;
    }

    public void setAttributes(Attributes attributes) {
        // Attributes.getValue returns null for an absent attribute, so a missing name sets the
        // name to null.
        entity.setName(attributes.getValue("name"));
    }

    //detect starting elements...
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {

        // Tags are matched by qualified name against the simple class names "Joint" and
        // "Properties". Any other child tag is ignored here.
        if (qName.equals(Joint.class.getSimpleName())) {
            JointXMLHandler jointHandler = new JointXMLHandler(factory, handlerStack, entity);
            jointHandler.setAttributes(attributes);
            // The joint is added before its contents are parsed. Its properties arrive later
            // through the joint handler, on the same object. For a joint already in the list,
            // contains finds it and it is not added again.
            entity.addJoint(jointHandler.getJoint());
            handlerStack.push(jointHandler);
        }else if (qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            // The entity's properties are replaced by the handler's object before any nested
            // content is read. The entity therefore ends up with whatever that handler fills into
            // the same object.
            entity.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
    }

    //character data is ignored
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    //detect the end of an element...
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops this handler at the closing Entity tag; any other end tag seen here is ignored.
        if (qName.equals(Entity.class.getSimpleName())) {
            handlerStack.pop();
        }
    }

    public static String toXML(Entity entity, int indentLvl){
        StringBuilder buf = new StringBuilder();

        buf.append(getIndentStr(indentLvl)).append("<").append(Entity.class.getSimpleName());
        // The name attribute is omitted when the name is null or empty. It is written escaped.
        if (entity.getName() != null && !entity.getName().equals("")){
            buf.append(" ").append("name").append("=\"").append(StringUtils.escapeXml(entity.getName())).append("\"");
        }
        buf.append(">\n");

        buf.append(PropertiesXMLHandler.toXML(entity.getProperties(), indentLvl+1));

        // A joint is written under each entity that lists it, with its side attribute telling
        // which end this entity is. The shared id lets JointXMLHandler join the copies back into
        // one object on reading.
        for(Joint j : entity.getJoints()){
            buf.append(JointXMLHandler.toXML(j, indentLvl+1, entity));
        }

        buf.append(getIndentStr(indentLvl)).append("</").append(Entity.class.getSimpleName()).append(">\n");

        return buf.toString();
    }
}
