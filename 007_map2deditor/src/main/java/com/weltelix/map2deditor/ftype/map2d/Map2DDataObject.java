/*
 * Registers a data object type for map files. The namespace resolver gives files whose root
 * element is in the map namespace the map MIME type, the data object registration creates this
 * class for that type, and the action references attach open, cut, copy, delete, rename and
 * properties actions. Each instance puts an opener in its cookie set; the opener builds one editor
 * top component lazily and reuses it on later opens. The editor field is shared by the opener and
 * the getter and setter, so setting it from outside changes what the next open shows.
 */
package com.weltelix.map2deditor.ftype.map2d;

import com.weltelix.map2ddata.xml.Map2DXMLHandler;
import com.weltelix.map2deditor.Map2DEditorTopComponent;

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
 * Data object for map files; attaches an open action that reuses one editor per file. Map files
 * are recognised by the namespace of their root element.
 */
@MIMEResolver.NamespaceRegistration(
        displayName = "#LBL_Map2D_LOADER",
        mimeType = Map2DXMLHandler.MIME_TYPE,
        elementNS = {Map2DXMLHandler.MIME_NS},
        position = 320
)
@DataObject.Registration(
        mimeType = Map2DXMLHandler.MIME_TYPE,
        iconBase = "com/weltelix/map2deditor/resources/mapIcon_16x16.png",
        displayName = "#LBL_Map2D_LOADER",
        position = 300
)
@ActionReferences({
    // Positions order the menu entries from 100 to 1400, and the separatorAfter values put
    // separators after the open, copy and rename entries.
    @ActionReference(
            path = "Loaders/" + Map2DXMLHandler.MIME_TYPE + "/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100,
            separatorAfter = 200
    ),
    @ActionReference(
            path = "Loaders/" + Map2DXMLHandler.MIME_TYPE + "/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CutAction"),
            position = 300
    ),
    @ActionReference(
            path = "Loaders/" + Map2DXMLHandler.MIME_TYPE + "/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CopyAction"),
            position = 400,
            separatorAfter = 500
    ),
    @ActionReference(
            path = "Loaders/" + Map2DXMLHandler.MIME_TYPE + "/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction"),
            position = 600
    ),
    @ActionReference(
            path = "Loaders/" + Map2DXMLHandler.MIME_TYPE + "/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.RenameAction"),
            position = 700,
            separatorAfter = 800
    ),
    @ActionReference(
            path = "Loaders/" + Map2DXMLHandler.MIME_TYPE + "/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.PropertiesAction"),
            position = 1400
    )
})
public class Map2DDataObject extends MultiDataObject {

    // Stays null until the first open, and changes after that only through setEditor.
    private Map2DEditorTopComponent editor = null;

    // The opener is added at construction, so an open request can find it as soon as the data
    // object exists.
    public Map2DDataObject(FileObject primaryFile, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(primaryFile, loader);
        CookieSet cookies = getCookieSet();
        cookies.add(new Opener());
    }

    public Map2DEditorTopComponent getEditor() {
        return editor;
    }

    // The next open reuses whatever editor is set here; setting null makes the next open create a
    // new one.
    public void setEditor(Map2DEditorTopComponent editor) {
        this.editor = editor;
    }

    // Returning 1 selects the lookup backed by the cookie set, so the opener added in the
    // constructor is visible through getLookup.
    @Override
    protected int associateLookup() {
        return 1;
    }

    // The class is not static because it reads and assigns the editor field of its data object.
    private class Opener implements OpenCookie {

        @Override
        public void open() {
            // The editor is built only on the first open, so repeated opens bring the same top
            // component forward instead of creating another.
            if (editor == null) {
                editor = new Map2DEditorTopComponent(Map2DDataObject.this);
            }
            // open shows the component, and requestActive then makes it the active window.
            editor.open();
            editor.requestActive();
        }
    }

    // Wraps the given lookup in a text editor multiview element.
    public static MultiViewEditorElement createEditor(Lookup lookup) {
        return new MultiViewEditorElement(lookup);
    }

}
