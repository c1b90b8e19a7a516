/*
 * SAX handler that reads and writes Joint elements nested inside Entity elements. A joint between
 * two entities appears once under each, with the same id and its own side attribute. setAttributes
 * looks the id up in the factory's cache, so both appearances resolve to one Joint object, then
 * attaches the parent entity to side A or B. Nested Properties go to a pushed
 * PropertiesXMLHandler, and toXML writes the element back with type, id, side and name.
 */
package com.weltelix.entitydata.xml;

import com.weltelix.entitydata.AssociationJoint;
import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.entitydata.PrismaticJoint;
import com.weltelix.entitydata.RevoluteJoint;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.xml.PropertiesXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectdata.xml.XMLHandler;
import com.weltelix.utils.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX XML handler for joints
 */
public class JointXMLHandler extends XMLHandler {
    /**
     * The entity whose element contains this Joint element; it becomes side A or B of the joint.
     */
    private final Entity parentEntity;
    private Joint joint = null;

    public JointXMLHandler(XMLFactory factory, StackedXMLHandler handlerStack, Entity parentEntity) {
        super(factory, handlerStack);
        this.parentEntity = parentEntity;
    }

    public Joint getJoint() {
        return joint;
    }

    public void setAttributes(Attributes attributes) {
        // An unknown or missing type gives a null class.
        Class<?> jointClass = getClassForType(attributes.getValue("type"));

        // The id attribute must be present and numeric; otherwise parseInt throws
        // NumberFormatException.
        int jointId = Integer.parseInt(attributes.getValue("id"));
        String side = attributes.getValue("side");

        // The lookup is keyed by the factory's created class and the id. For example, when a
        // second entity lists joint 5, it gets the object made for the first entity.
        joint = (Joint) factory.getCachedObject(factory.getCreatedClass(jointClass), jointId);
        if (joint == null){
            joint = (Joint) factory.createObject(jointClass);
            // setId also raises the shared joint id counter, so joints created later get ids above
            // those loaded here.
            joint.setId(jointId);
            factory.cacheObject(joint, jointId);
        }

        // Any side other than "A", including "B", attaches the parent as entity B. If the side
        // attribute is missing, side is null and this call throws NullPointerException.
        if (side.equals("A")){
            joint.setEntityA(parentEntity);
        }else{
            joint.setEntityB(parentEntity);
        }

        // The name is set on each appearance, so the last Joint element read for this id decides
        // it. An absent name sets it to null.
        joint.setName(attributes.getValue("name"));
    }

    /**
     * Maps a stored type string back to its class. The strings match what each subclass's getType
     * returns.
     */
    private Class<?> getClassForType(String type){
        if ("distance".equals(type)){
            return DistanceJoint.class;
        }else if("weld".equals(type)){
            return WeldJoint.class;
        }else if("revolute".equals(type)){
            return RevoluteJoint.class;
        }else if ("prismatic".equals(type)){
            return PrismaticJoint.class;
        }else if ("association".equals(type)){
            return AssociationJoint.class;
        }

        return null;
    }

    //detect starting elements...
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {
        if (qName.equals(Properties.class.getSimpleName())) {
            PropertiesXMLHandler propHandler = new PropertiesXMLHandler(factory, handlerStack);
            propHandler.setAttributes(attributes);
            // Replaces the joint's properties with the handler's object. With a shared joint, the
            // Properties element of the second appearance replaces that of the first.
            joint.setProperties(propHandler.getProperties());
            handlerStack.push(propHandler);
        }
    }

    //character data is ignored
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    //detect the end of an element...
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals(Joint.class.getSimpleName())) {
            // Pops this handler at its own closing tag, putting the entity handler back on top.
            handlerStack.pop();
        }
    }

    public static String toXML(Joint joint, int indentLvl, Entity parentEntity){
        StringBuilder buf = new StringBuilder();

        buf.append(getIndentStr(indentLvl)).append("<").append(Joint.class.getSimpleName());
        // The type string is written without escaping; it comes from getType.
        buf.append(" ").append("type=\"").append(joint.getType()).append("\"");
        buf.append(" ").append("id").append("=\"").append(joint.getId()).append("\"");
        // The side comes from comparing the parent to each end by identity. A joint with this
        // entity at both ends gets side A, and one attached to neither end gets no side attribute.
        if (parentEntity == joint.getEntityA()){
            buf.append(" ").append("side=\"A\"");
        }else if (parentEntity == joint.getEntityB()){
            buf.append(" ").append("side=\"B\"");
        }
        // Null or empty names are left out, and any other name is escaped for XML.
        if (joint.getName() != null && !joint.getName().equals("")){
            buf.append(" ").append("name").append("=\"").append(StringUtils.escapeXml(joint.getName())).append("\"");
        }
        buf.append(">\n");

        buf.append(PropertiesXMLHandler.toXML(joint.getProperties(), indentLvl+1));

        buf.append(getIndentStr(indentLvl)).append("</").append(Joint.class.getSimpleName()).append(">\n");

        return buf.toString();
    }
}
