/*
 * Produces the children of an ancestor node: at most one key, the entity named by the current
 * entity's parentRef. Each key becomes an EntityGrandparentNode backed by a new factory of this
 * class, so the ancestor chain unfolds one level at a time. A factory refreshes its keys when the
 * entity it is registered on reports a "parentRef" change.
 */
package com.weltelix.entityeditor.node;

import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class EntityGrandparentNodeFactory extends ChildFactory<EntityDef> implements PropertyChangeListener {

    private final SMEDProject project;
    private final EntityDef entityDef;

    public EntityGrandparentNodeFactory(SMEDProject project, EntityDef entity) {
	this.project = project;
	this.entityDef = entity;
    }

    @Override
    protected boolean createKeys(List<EntityDef> list) {
	// Null and empty parentRef both mean no parent. A ref that the explorer cannot resolve also
	// yields no child.
	if (entityDef.getParentRef() != null && !entityDef.getParentRef().isEmpty()) {
	    EntityDef parent = EntityExplorer.instance().getEntity(project, entityDef.getParentRef());
	    if (parent != null) {
		list.add(parent);
	    }
	}
	// Returning true tells ChildFactory the key list is complete, so it is not called again until
	// refresh.
	return true;

    }

    @Override
    protected Node createNodeForKey(EntityDef key) {
	EntityGrandparentNode result = null;
	try {
	    EntityGrandparentNodeFactory childFactory = new EntityGrandparentNodeFactory(project, key);
	    // The new factory listens to the key so that a change of the key's parentRef rebuilds the
	    // next level down.
	    key.addWeakPropertyChangeListener(childFactory, false);
	    result = new EntityGrandparentNode(key, Children.create(childFactory, false));
	    key.addWeakPropertyChangeListener(result, false);
	} catch (IntrospectionException ex) {
	    // On failure null is returned, and the key gets no node.
	    Exceptions.printStackTrace(ex);
	}
	return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	if (evt.getPropertyName().equals("parentRef")) {
	    refresh(true);
	}
    }
}
