/*
 * Wraps one Image for Swing drag and drop and clipboards, offering it under a single JVM-local
 * flavor that the static block builds once when the class loads.
 */
package com.weltelix.imageexplorer.api;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.openide.util.Exceptions;

/**
 * Carries an Image by reference, only within this JVM, for drag and drop.
 */
public class ImageTransferable implements Transferable {
    /**
     * The jvm-local-objectref MIME type makes DataFlavor pass the object itself, with Image as its
     * representation class.
     */
    public static final String IMAGE_DATA_FLAVOR_TYPE =
            "application/x-java-jvm-local-objectref;class=\"" + Image.class.getName() + "\""; // NOI18N
    
    public static DataFlavor imageDataFlavor = null;
    
    static {
        try {
            imageDataFlavor = new DataFlavor(IMAGE_DATA_FLAVOR_TYPE);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
    
    /**
     * Filled from the static field as each instance is built, so every transferable offers this
     * one flavor.
     */
    private final DataFlavor[] dataFlavors = {imageDataFlavor};
    private final Image image;
    
    public ImageTransferable(Image image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return imageDataFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // The receiver gets the very Image given to the constructor, not a copy.
        return image;
    }

    @Override
    public String toString() {
        return image.toString();
    }
}
