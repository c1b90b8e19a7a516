/*
 * Represents an image file in the NetBeans data system and opens it in its own viewer window. The
 * annotations register a MIME resolver and this data object for PNG, JPEG, GIF and BMP files, and
 * attach the standard Open action to each type. The constructor places an Opener in the cookie
 * set. Invoking Open creates one ImageViewerTopComponent for this data object on first use and
 * reuses it afterwards. The viewer reference is shared with getViewer and setViewer, so clearing
 * it makes the next open build a new window.
 */
package com.weltelix.imageviewer.ftype.image;

import com.weltelix.imageviewer.ImageViewerTopComponent;

import java.io.IOException;

import org.netbeans.core.spi.multiview.text.MultiViewEditorElement;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.CookieSet;
import org.openide.util.Lookup;

/**
 * Resolver rules come from ImageResolver.xml, and the leading '#' marks the display name as a
 * bundle key.
 */
@MIMEResolver.Registration(
        displayName = "#LBL_Image_LOADER",
        resource = "ImageResolver.xml",
        position = 350
)
@DataObject.Registrations({
    // Every type shares the same icon, label and position, so supporting another format means
    // repeating one block here and one action reference below.
    @DataObject.Registration(
            mimeType = "image/png",
            iconBase = "com/weltelix/imageviewer/resources/imageIcon2_16x16.png",
            displayName = "#LBL_Image_LOADER",
            position = 300
    ),
    @DataObject.Registration(
            mimeType = "image/jpeg",
            iconBase = "com/weltelix/imageviewer/resources/imageIcon2_16x16.png",
            displayName = "#LBL_Image_LOADER",
            position = 300
    ),
    @DataObject.Registration(
            mimeType = "image/gif",
            iconBase = "com/weltelix/imageviewer/resources/imageIcon2_16x16.png",
            displayName = "#LBL_Image_LOADER",
            position = 300
    ),
    @DataObject.Registration(
            mimeType = "image/bmp",
            iconBase = "com/weltelix/imageviewer/resources/imageIcon2_16x16.png",
            displayName = "#LBL_Image_LOADER",
            position = 300
    )
})
@ActionReferences({
    @ActionReference(
            path = "Loaders/image/png/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100
    ),
    @ActionReference(
            path = "Loaders/image/jpeg/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100
    ),
    @ActionReference(
            path = "Loaders/image/gif/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100
    ),
    @ActionReference(
            path = "Loaders/image/bmp/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100
    )
})
public class ImageDataObject extends MultiDataObject {

    //** Members
    private ImageViewerTopComponent viewer = null;
    
    
    public ImageDataObject(FileObject pf, MultiFileLoader loader)
    throws DataObjectExistsException, IOException {
        super(pf, loader);
        
        // Registering the Opener makes it the OpenCookie that the Open action finds for this file.
        CookieSet cookies = getCookieSet();
        cookies.add(new Opener());
    }

    
    public ImageViewerTopComponent getViewer() {
        return viewer;
    }
    
    
    public void setViewer(ImageViewerTopComponent viewer) {
        this.viewer = viewer;
    }

    
    // Level 1 ties the object's lookup to its cookie set, which is how actions can see the Opener.
    @Override
    protected int associateLookup() {
        return 1;
    }

    
    public static MultiViewEditorElement createEditor(Lookup lkp) {
        return new MultiViewEditorElement(lkp);
    }
    
    
    /**
     * Opens the image in a viewer, creating the viewer on first use.
     */
    private class Opener implements OpenCookie {
        @Override
        public void open() {
            if (viewer == null) {
                viewer = new ImageViewerTopComponent(ImageDataObject.this);
            }
            
            // open() shows the window and requestActive() brings it to the front, so a repeated
            // Open only refocuses the existing viewer.
            viewer.open();
            viewer.requestActive();
        }
    }
}
