/*
 * Holds distance joint data. init stores two local anchors plus length, frequency and damping
 * values as named properties. getLocalAnchorForEntity then picks the anchor for the side, A or B,
 * that a given entity occupies.
 */
package com.weltelix.entitydata;

import com.weltelix.projectdata.PropertyUtils;

import javax.vecmath.Vector2f;

/**
 * Object to store distance joint data.
 */
public class DistanceJoint extends Joint {
    public static final String PROP_LOCAL_ANCHOR_A = "localAnchorA";
    public static final String PROP_LOCAL_ANCHOR_B = "localAnchorB";
    public static final String PROP_LENGTH = "length";
    public static final String PROP_FREQUENCY_HZ = "frequencyHz";
    public static final String PROP_DAMPING_RATIO ="dampingRatio";

    public DistanceJoint() {
        init();
    }

    public DistanceJoint(String newName) {
        super(newName);
        init();
    }

    public DistanceJoint(DistanceJoint rhs) {
        super(rhs);
    }

    /**
     * Defaults go through setProperty, so they live in the property map rather than in fields.
     * Only the default and named constructors run this; the copy constructor relies on super(rhs).
     */
    private void init(){
        setProperty(PROP_LOCAL_ANCHOR_A, new Vector2f());
        setProperty(PROP_LOCAL_ANCHOR_B, new Vector2f());
        setProperty(PROP_LENGTH, 0.0f);
        setProperty(PROP_FREQUENCY_HZ, 0.0f);
        setProperty(PROP_DAMPING_RATIO, 0.0f);
    }

    /** Gets the local anchor point for an entity */
    public Vector2f getLocalAnchorForEntity(Entity entity){
        Vector2f result = null;

        if (entity != null){
            // Entities are compared by reference, so a null entity or one attached to neither side
            // yields null. An entity on both sides gets anchor A.
            if (entity == getEntityA()){
                result = PropertyUtils.getPropertyVector2f(this, PROP_LOCAL_ANCHOR_A);
            }else if (entity == getEntityB()){
                result = PropertyUtils.getPropertyVector2f(this, PROP_LOCAL_ANCHOR_B);
            }
        }

        return result;
    }

    @Override
    public String getType(){return "distance";}

}
