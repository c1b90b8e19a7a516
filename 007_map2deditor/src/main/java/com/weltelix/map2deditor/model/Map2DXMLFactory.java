/*
 * Tells the XML loader which class to instantiate for each map data class. Cameras, entities and
 * the five joint kinds become their editor proxy classes, Map2D and Layer map to themselves, and
 * anything else goes to the parent factory.
 */
package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.AssociationJoint;
import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.PrismaticJoint;
import com.weltelix.entitydata.RevoluteJoint;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.projectdata.xml.XMLHandler;

/**
 * XMLFactory that provides map2deditor smed data classes.
 *
 */
public class Map2DXMLFactory extends XMLHandler.XMLFactory {

    /**
     * Matches by exact class equality, so a subclass of a listed class is not matched here and is
     * passed to the parent factory.
     */
    @Override
    public Class<?> getCreatedClass(Class<?> clazz) {
        Class<?> result = null;
        if (clazz.equals(Map2D.class)) {
            result = Map2D.class;
        } else if (clazz.equals(Camera.class)) {
            result = CameraProxy.class;
        } else if (clazz.equals(Layer.class)) {
            result = Layer.class;
        } else if (clazz.equals(Entity.class)) {
            result = EntityProxy.class;
        } else if (clazz.equals(DistanceJoint.class)) {
            result = DistanceJointProxy.class;
        } else if (clazz.equals(WeldJoint.class)) {
            result = WeldJointProxy.class;
        } else if (clazz.equals(AssociationJoint.class)) {
            result = AssociationJointProxy.class;
        } else if (clazz.equals(RevoluteJoint.class)) {
            result = RevoluteJointProxy.class;
        } else if (clazz.equals(PrismaticJoint.class)) {
            result = PrismaticJointProxy.class;
        } else {
            result = super.getCreatedClass(clazz);
        }
        return result;
    }

}
