/*
 * Holds a visual entity's named properties and the list of joints that tie it to other entities.
 * init seeds the properties with position, angles, scale, body type and tint. Every change to the
 * joint list is announced through propertySupport under PROP_JOINTS.
 */
package com.weltelix.entitydata;

import com.weltelix.projectdata.Base;

import java.util.ArrayList;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

/**
 * Object to store visual entity data
 */
public class Entity extends Base {
    public static final String PROP_IMAGE_REF = "imageRef";
    public static final String PROP_MODEL_REF = "modelRef";
    public static final String PROP_POSITION = "position";
    public static final String PROP_ANGLE = "angle";
    public static final String PROP_INITIAL_ANGLE = "initialAngle";
    public static final String PROP_SCALE = "scale";
    public static final String PROP_JOINTS = "joints";
    public static final String PROP_BODY_TYPE = "bodyType";
    public static final String PROP_TINT = "tint";

    /**
     * Kept as a field rather than a property. A copy made by the copy constructor starts with a
     * fresh empty list, so joints are not carried over.
     */
    private ArrayList<Joint> joints = new ArrayList<Joint>();

    public Entity() {
        init();
    }

    public Entity(String newName) {
        super(newName);
        init();
    }

    public Entity(Entity rhs) {
        super(rhs);
    }

    private void init(){
        setProperty(PROP_POSITION, new Vector2f());
        setProperty(PROP_ANGLE, 0.0f);
        setProperty(PROP_INITIAL_ANGLE, 0.0f);
        setProperty(PROP_SCALE, new Vector2f(1,1));
        setProperty(PROP_BODY_TYPE, "static");
        // Tint defaults to white components with the fourth value at zero.
        setProperty(PROP_TINT, new Vector4f(1,1,1,0));
    }

    public ArrayList<Joint> getJoints(){return joints;}
    public void setJoints(ArrayList<Joint> value){
        // This is a reference check, so setting the same list instance fires no event.
        if (joints != value){
            ArrayList<Joint> oldValue = joints;
            joints = value;
            propertySupport.firePropertyChange(Entity.PROP_JOINTS, oldValue, joints);
        }
    }
    public void addJoint(Joint joint){
        // Duplicates are skipped using contains, which compares with equals.
        if (!joints.contains(joint)){
            joints.add(joint);
            // The list was changed in place, so the old and new values would be the same object.
            // Null is passed as the old value instead.
            propertySupport.firePropertyChange(Entity.PROP_JOINTS, null, joints);
        }
    }
    public void removeJoint(Joint joint){
        if (joints.contains(joint)){
            joints.remove(joint);
            propertySupport.firePropertyChange(Entity.PROP_JOINTS, null, joints);
        }
    }

}
