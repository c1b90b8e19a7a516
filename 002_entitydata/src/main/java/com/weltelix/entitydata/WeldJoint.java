/*
 * Holds weld joint data with only frequency and damping properties, both starting at zero. getType
 * returns "weld", the key JointXMLHandler uses to recreate this class.
 */
package com.weltelix.entitydata;

/**
 * Object to store weld joint data.
 */
public class WeldJoint extends Joint {
    public static final String PROP_FREQUENCY_HZ = "frequencyHz";
    public static final String PROP_DAMPING_RATIO ="dampingRatio";

    public WeldJoint() {
        init();
    }

    public WeldJoint(String newName) {
        super(newName);
        init();
    }

    public WeldJoint(WeldJoint rhs) {
        super(rhs);
    }

    private void init(){
        setProperty(PROP_FREQUENCY_HZ, 0.0f);
        setProperty(PROP_DAMPING_RATIO, 0.0f);
    }

    @Override
    public String getType(){return "weld";}
}
