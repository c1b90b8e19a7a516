package com.weltelix.entityeditor.ftype.entity;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.entityeditor.EntityEditorTopComponent;

import java.io.IOException;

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
import org.openide.util.NbBundle.Messages;

/**
 * Data object for an entity definition file, recognised by the namespace of its root element. It
 * keeps at most one editor TopComponent, created on the first open and reused after that.
 */
@Messages({
    "LBL_Entity_LOADER=Files of Entity"
})
@MIMEResolver.NamespaceRegistration(
        displayName = "#LBL_Entity_LOADER",
        mimeType = EntityDefXMLParser.MIME_TYPE,
        elementNS = {EntityDefXMLParser.MIME_NS},
        position = 310
)
@DataObject.Registration(
        mimeType = EntityDefXMLParser.MIME_TYPE,
        iconBase = "com/weltelix/entityeditor/resources/entityFileIcon_16x16.png",
        displayName = "#LBL_Entity_LOADER",
        position = 300
)
@ActionReferences({
    // Positions order the actions in the file's context menu. separatorAfter places a separator
    // after that position.
    @ActionReference(
            path = "Loaders/" + EntityDefXMLParser.MIME_TYPE + "/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100,
            separatorAfter = 200
    ),
    @ActionReference(
            path = "Loaders/" + EntityDefXMLParser.MIME_TYPE + "/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CutAction"),
            position = 300
    ),
    @ActionReference(
            path = "Loaders/" + EntityDefXMLParser.MIME_TYPE + "/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CopyAction"),
            position = 400,
            separatorAfter = 500
    ),
    @ActionReference(
            path = "Loaders/" + EntityDefXMLParser.MIME_TYPE + "/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction"),
            position = 600
    ),
    @ActionReference(
            path = "Loaders/" + EntityDefXMLParser.MIME_TYPE + "/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.RenameAction"),
            position = 700,
            separatorAfter = 800
    ),
    @ActionReference(
            path = "Loaders/" + EntityDefXMLParser.MIME_TYPE + "/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.PropertiesAction"),
            position = 900
    )
})
public class EntityDataObject extends MultiDataObject {

    // Data object associated TopComponent.  May be null.
    private EntityEditorTopComponent editor = null;

    /**
     * Entity data object constructor
     * @param pf File Object
     * @param loader Multi File Loader
     * @throws DataObjectExistsException
     * @throws IOException
     */
    public EntityDataObject(final FileObject pf, final MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);

        // The Opener in the cookie set gives this object an open action.
        final CookieSet cookies = getCookieSet();
        cookies.add(new Opener());
    }

    public EntityEditorTopComponent getEditor() {
        return editor;
    }

    public void setEditor(final EntityEditorTopComponent editor) {
        // Passing null makes the next open create a new editor. Passing an editor makes open reuse
        // it.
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
     * Gets or creates the data object's editor component when requested.
     */
    private class Opener implements OpenCookie {

        @Override
        public void open() {
            // An existing editor is reused; closing it clears it, and the next open then
            // creates a new one.
            if (editor == null) {
                // The editor is built for this data object.
                editor = new EntityEditorTopComponent(EntityDataObject.this);
            }
            // The window is opened before it is asked to take focus.
            editor.open();
            editor.requestActive();
        }
    }
}
