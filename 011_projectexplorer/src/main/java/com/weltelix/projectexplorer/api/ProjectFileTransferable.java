/*
 * Carries a single ProjectFile through drag and drop or the clipboard within one JVM. It offers a
 * local object-reference data flavor, built once, for the ProjectFile class.
 */
package com.weltelix.projectexplorer.api;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.openide.util.Exceptions;

public class ProjectFileTransferable implements Transferable {
    public static final String PROJECT_FILE_DATA_FLAVOR_TYPE =
            "application/x-java-jvm-local-objectref;class=\"" + ProjectFile.class.getName() + "\""; // NOI18N
    
    /**
     * Shared by every instance, and it stays null if the flavor can't be created.
     */
    public static DataFlavor projectFileDataFlavor = null;
    
    static {
        try {
            projectFileDataFlavor = new DataFlavor(PROJECT_FILE_DATA_FLAVOR_TYPE);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
    
    /**
     * Captures the shared flavor's value at the time each instance is constructed.
     */
    private final DataFlavor[] dataFlavors = {projectFileDataFlavor};
    private final ProjectFile projectFile;
    
    public ProjectFileTransferable(ProjectFile projectFile) {
        this.projectFile = projectFile;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return projectFileDataFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor gives a null result, and no exception is thrown.
        Object result = null;
        if (isDataFlavorSupported(flavor)) {
            result = projectFile;
        }
        return result;
    }

    @Override
    public String toString() {
        return projectFile.toString();
    }
}
