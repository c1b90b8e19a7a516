/*
 * Wraps one EntityDef for drag and drop, offering only a single flavor. That flavor is built once,
 * when the class loads, and every instance serves it. A request in that flavor gets the wrapped
 * object itself.
 */
package com.weltelix.entityexplorer.api;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.openide.util.Exceptions;

/**
 * Carries an EntityDef by reference, only within this JVM, for drag and drop.
 */
public class EntityDefTransferable implements Transferable {
    /**
     * The JVM-local object-reference MIME type, with the EntityDef class as its class parameter,
     * makes EntityDef the flavor's representation class.
     */
    public static final String ENTITY_DEF_DATA_FLAVOR_TYPE =
            "application/x-java-jvm-local-objectref;class=\"" + EntityDef.class.getName() + "\""; // NOI18N
    
    /**
     * Stays null if the flavor cannot be built; drop targets compare against this field.
     */
    public static DataFlavor entityDefDataFlavor = null;
    
    static {
        try {
            entityDefDataFlavor = new DataFlavor(ENTITY_DEF_DATA_FLAVOR_TYPE);
        } catch (ClassNotFoundException ex) {
            // Reports the failure and carries on, so class loading does not fail over it.
            Exceptions.printStackTrace(ex);
        }
    }
    
    /**
     * This initializer reads the static flavor, which the static block has already set by the time
     * any instance exists.
     */
    private final DataFlavor[] dataFlavors = {entityDefDataFlavor};
    private final EntityDef entityDef;
    
    public EntityDefTransferable(EntityDef entityDef) {
        this.entityDef = entityDef;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // DataFlavor equality compares the MIME type and the representation class, so only this
        // flavor matches.
        return entityDefDataFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // The receiver gets the very instance that was dragged, with no copy made.
        return entityDef;
    }

    @Override
    public String toString() {
        // Shows the entity's relative path.
        return entityDef.toString();
    }
}
