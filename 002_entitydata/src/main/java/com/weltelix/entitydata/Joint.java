/*
 * Base class for joints that link two entities, A and B. Each joint takes an integer id from a
 * counter shared by all subclasses. Changes to either side fire property changes. Subclasses
 * supply getType, the string used to store and restore the joint's kind.
 */
package com.weltelix.entitydata;

import com.weltelix.projectdata.Base;

/**
 * Abstract object to store joint data.
 */
public abstract class Joint extends Base {
    public static final String PROP_ID = "id";
    public static final String PROP_ENTITY_A = "entityA";
    public static final String PROP_ENTITY_B = "entityB";
    public static final String PROP_COLLIDE_CONNECTED = "collideConnected";

    /**
     * Holds the highest id issued or set so far, across every Joint subclass.
     */
    private static int maxJointId = 0;

    /**
     * Every construction takes the next id, including the copy constructor, so a copy gets a new
     * id unless setId is called.
     */
    private int id = ++maxJointId;
    private Entity entityA = null;
    private Entity entityB = null;

    public Joint() {
    }

    public Joint(String newName) {
        super(newName);
    }

    public Joint(Joint rhs) {
        super(rhs);
        this.entityA = rhs.entityA;
        this.entityB = rhs.entityB;
    }

    public abstract String getType();

    public int getId(){return id;}
    public void setId(int id){
        this.id = id;
        // Raising the counter keeps new joints from reusing an id set here. For example, after
        // setId(7) with the counter at 3, the next joint created gets 8.
        if (id > maxJointId){maxJointId = id;}
    }

    public Entity getEntityA(){
        return entityA;
    }
    public void setEntityA(Entity value){
        if (entityA != value){
            Entity oldValue = entityA;
            entityA = value;
            propertySupport.firePropertyChange(Joint.PROP_ENTITY_A, oldValue, entityA);
        }
    }

    public Entity getEntityB(){
        return entityB;
    }
    public void setEntityB(Entity value){
        if (entityB != value){
            Entity oldValue = entityB;
            entityB = value;
            propertySupport.firePropertyChange(Joint.PROP_ENTITY_B, oldValue, entityB);
        }
    }

}
