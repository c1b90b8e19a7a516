package com.weltelix.model2deditor.ftype.model2d;

import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.model2deditor.Model2DEditorTopComponent;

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
 * Data object for a Model2D file. It keeps at most one editor TopComponent, created on the first
 * open and reused after that.
 */
@MIMEResolver.ExtensionRegistration(
        displayName = "#LBL_Model2D_LOADER",
        mimeType = Model2DXMLHandler.MIME_TYPE,
        extension = {"model2d"},
        position = 330
)
@MIMEResolver.NamespaceRegistration(
        displayName = "#LBL_Model2D_LOADER",
        mimeType = Model2DXMLHandler.MIME_TYPE,
        elementNS = {Model2DXMLHandler.MIME_NS},
        position = 340
)
@DataObject.Registration(
        mimeType = Model2DXMLHandler.MIME_TYPE,
        iconBase = "com/weltelix/model2deditor/resources/modelIcon_16x16.png",
        displayName = "#LBL_Model2D_LOADER",
        position = 300
)
@ActionReferences({
    @ActionReference(
            path = "Loaders/text/x-model2d+xml/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100,
            separatorAfter = 200
    ),
    @ActionReference(
            path = "Loaders/text/x-model2d+xml/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CutAction"),
            position = 300
    ),
    @ActionReference(
            path = "Loaders/text/x-model2d+xml/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CopyAction"),
            position = 400,
            separatorAfter = 500
    ),
    @ActionReference(
            path = "Loaders/text/x-model2d+xml/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction"),
            position = 600
    ),
    @ActionReference(
            path = "Loaders/text/x-model2d+xml/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.RenameAction"),
            position = 700,
            separatorAfter = 800
    ),
    @ActionReference(
            path = "Loaders/text/x-model2d+xml/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.PropertiesAction"),
            position = 1400
    )
})
public class Model2DDataObject extends MultiDataObject {
    
    // Data object associated TopComponent.  May be null.
    private Model2DEditorTopComponent editor = null;
    
    /**
     * Model2D data object constructor
     * @param pf File Object
     * @param loader Multi File Loader
     * @throws DataObjectExistsException
     * @throws IOException
     */
    public Model2DDataObject(final FileObject pf, final MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);

        // Add Opener to CookieSet, inner class implementing required edit interface
        final CookieSet cookies = getCookieSet();
        // The Opener in the cookie set gives this object an open action.
        cookies.add(new Opener());
    }
    
    public Model2DEditorTopComponent getEditor() {
        return editor;
    }
    
    public void setEditor(final Model2DEditorTopComponent editor) {
        this.editor = editor;
    }

    /**
     * Level 1 ties the lookup to the cookie set, so the Opener added in the constructor is found
     * through the lookup.
     */
    @Override
    protected int associateLookup() {
        return 1;
    }
    
    /**
     * Create Multi View Editor Element associated with object
     * @param lkp Dynamic Lookup
     * @return Multi View Editor Element to be used in editing
     */
    public static MultiViewEditorElement createEditor(final Lookup lkp) {
        return new MultiViewEditorElement(lkp);
    }
    
    /**
     * Implement an opener to be added to object's cookie set.  Gets or creates data object
     * editor component when requested.
     */
    private class Opener implements OpenCookie {
        /**
         * By implementing open method as required by interface, we get automatic "open"
         * action in the context menu
         */
        @Override
        public void open() {
            // An existing editor is reused. setEditor can replace or clear it, and the next open
            // then creates a new one.
            if (editor == null) {
                editor = new Model2DEditorTopComponent(Model2DDataObject.this);
            }
            editor.open();
            // The editor is activated even when it was already open, so it comes to the front.
            editor.requestActive();
        }
    }
}
