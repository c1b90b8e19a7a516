/*
 * Keeps an ordered list of entities beside the Base properties locked, visible and position, and
 * fires an entities property change after each change to that list. Add skips an entity already
 * present and remove skips one that is absent. reorderEntities rebuilds the list from a
 * permutation.
 */
package com.weltelix.map2ddata;

import com.weltelix.entitydata.Entity;
import com.weltelix.projectdata.Base;

import java.util.ArrayList;
import java.util.Arrays;

public class Layer extends Base {

    //
    // Constants
    //
    public static final String     PROP_LOCKED              = "locked",
                                   PROP_VISIBLE             = "visible",
                                   PROP_ENTITIES            = "entities",
                                   PROP_POSITION            = "position";

    //
    // Data
    //
    private ArrayList<Entity>      entities                 =
            new ArrayList<Entity>();

    //
    // Constructors
    //
    public Layer() {
        init();
    }

    public Layer(String name) {
        super(name);
        init();
    }

    //
    // Implementations
    //
    private void init() {
        setProperty(PROP_POSITION, 0.0f);
        setProperty(PROP_LOCKED, false);
        setProperty(PROP_VISIBLE, true);
    }

    public ArrayList<Entity> getEntities() {
        return entities;
    }

    /**
     * Swaps in the caller's list itself, not a copy, and fires only when the reference differs.
     */
    public void setEntities(ArrayList<Entity> value) {
        if(this.entities != value) {
            ArrayList<Entity> oldValue = this.entities;
            this.entities = value;
            propertySupport.firePropertyChange(PROP_ENTITIES, oldValue,
                    this.entities);
        }
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
            // The old value is null because the list changed in place; if old and new were both
            // this same list, PropertyChangeSupport would treat them as equal and send nothing.
            propertySupport.firePropertyChange(PROP_ENTITIES, null, entities);
        }
    }

    public void addEntity(int index, Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(index, entity);
            propertySupport.firePropertyChange(PROP_ENTITIES, null, entities);
        }
    }

    public void removeEntity(Entity entity) {
        if (entities.contains(entity)) {
            entities.remove(entity);
            propertySupport.firePropertyChange(PROP_ENTITIES, null, entities);
        }
    }

    /**
     * perm[i] is the new position of the entity now at i, so perm must hold each index from 0 to
     * size-1 once; for [A,B,C] and perm [2,0,1] the list becomes [B,C,A].
     */
    public void reorderEntities(int[] perm) {
        Entity[] reordered = new Entity[entities.size()];
        for (int i = 0; i < perm.length; i++) {
            int j = perm[i];
            reordered[j] = entities.get(i);
        }
        entities.clear();
        entities.addAll(Arrays.asList(reordered));
        propertySupport.firePropertyChange(PROP_ENTITIES, null, entities);
    }
}
