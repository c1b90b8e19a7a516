/*
 * Builds the single child under the edited entity's node: its direct parent, looked up by
 * parentRef in the project. The parent becomes an EntityParentNode, whose own children come from
 * an EntityGrandparentNodeFactory. A factory refreshes when the entity it is registered on reports
 * a "parentRef" change, so setting or clearing the parent adds or removes this child.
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

public class EntityParentNodeFactory extends ChildFactory<EntityDef> implements PropertyChangeListener {

    private final SMEDProject project;
    private final EntityDef entityDef;

    public EntityParentNodeFactory(SMEDProject project, EntityDef entity) {
	this.project = project;
	this.entityDef = entity;
    }

    @Override
    protected boolean createKeys(List<EntityDef> list) {
	// Null or empty parentRef, or a ref the explorer cannot resolve, leaves the list empty, so the
	// node has no children.
	if (entityDef.getParentRef() != null && !entityDef.getParentRef().isEmpty()) {
	    EntityDef parent = EntityExplorer.instance().getEntity(project, entityDef.getParentRef());
	    if (parent != null) {
		list.add(parent);
	    }
	}
	// True marks the key list as final until the next refresh.
	return true;

    }

    @Override
    protected Node createNodeForKey(EntityDef key) {
	EntityParentNode result = null;
	try {
	    // Ancestors above the direct parent use the grandparent classes, which show no Delete
	    // action.
	    EntityGrandparentNodeFactory childFactory = new EntityGrandparentNodeFactory(project, key);
	    key.addWeakPropertyChangeListener(childFactory, false);
	    result = new EntityParentNode(key, Children.create(childFactory, false));
	    // The node listens weakly to the parent entity so it can refresh its sheet when the parent
	    // changes.
	    key.addWeakPropertyChangeListener(result, false);
	} catch (IntrospectionException ex) {
	    Exceptions.printStackTrace(ex);
	}
	return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	if (evt.getPropertyName().equals("parentRef")) {
	    // Only a parentRef change recomputes the keys. Other property events are ignored here and
	    // handled by the nodes themselves.
	    refresh(true);
	}
    }
}
