/*
 * A joint type with no properties of its own; its getType string "association" is what
 * JointXMLHandler writes out and maps back to this class.
 */
package com.weltelix.entitydata;

/**
 * Object to store association joint data
 */
public class AssociationJoint extends Joint {

    public AssociationJoint() {
        init();
    }

    public AssociationJoint(String newName) {
        super(newName);
        init();
    }

    public AssociationJoint(AssociationJoint rhs) {
        super(rhs);
    }

    private void init(){
    }

    @Override
    public String getType(){return "association";}

}
