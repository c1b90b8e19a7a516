/*
 * Holds revolute joint data. init stores as named properties two local anchors, angle limits and
 * motor settings (speed and maximum torque). Limits and motor are off by default.
 * getLocalAnchorForEntity returns the anchor for the side the given entity is attached to.
 */
package com.weltelix.entitydata;

import com.weltelix.projectdata.PropertyUtils;

import javax.vecmath.Vector2f;

/**
 * Object to store revolute joint data.
 */
public class RevoluteJoint extends Joint {
    public static final String PROP_LOCAL_ANCHOR_A = "localAnchorA";
    public static final String PROP_LOCAL_ANCHOR_B = "localAnchorB";
    public static final String PROP_ENABLE_LIMIT = "enableLimit";
    public static final String PROP_LOWER_ANGLE = "lowerAngle";
    public static final String PROP_UPPER_ANGLE = "upperAngle";
    public static final String PROP_ENABLE_MOTOR = "enableMotor";
    public static final String PROP_MOTOR_SPEED = "motorSpeed";
    public static final String PROP_MAX_MOTOR_TORQUE = "maxMotorTorque";

    public RevoluteJoint() {
        init();
    }

    public RevoluteJoint(String newName) {
        super(newName);
        init();
    }

    public RevoluteJoint(RevoluteJoint rhs) {
        super(rhs);
    }

    /**
     * Runs only from the default and named constructors; the copy constructor relies on super(rhs)
     * for its properties.
     */
    private void init(){
        setProperty(PROP_LOCAL_ANCHOR_A, new Vector2f());
        setProperty(PROP_LOCAL_ANCHOR_B, new Vector2f());
        // Limits start disabled with both angles at zero, so enabling them without setting bounds
        // gives a range of zero width.
        setProperty(PROP_ENABLE_LIMIT, false);
        setProperty(PROP_LOWER_ANGLE, 0.0f);
        setProperty(PROP_UPPER_ANGLE, 0.0f);
        setProperty(PROP_ENABLE_MOTOR, false);
        setProperty(PROP_MOTOR_SPEED, 0.0f);
        setProperty(PROP_MAX_MOTOR_TORQUE, 0.0f);
    }

    /** Gets the local anchor point for an entity */
    public Vector2f getLocalAnchorForEntity(Entity entity){
        Vector2f result = null;

        if (entity != null){
            // Identity check against each side. Null or an unattached entity returns null, and if
            // both sides hold the same entity, anchor A is used.
            if (entity == getEntityA()){
                result = PropertyUtils.getPropertyVector2f(this, PROP_LOCAL_ANCHOR_A);
            }else if (entity == getEntityB()){
                result = PropertyUtils.getPropertyVector2f(this, PROP_LOCAL_ANCHOR_B);
            }
        }

        return result;
    }

    @Override
    public String getType(){return "revolute";}
}
