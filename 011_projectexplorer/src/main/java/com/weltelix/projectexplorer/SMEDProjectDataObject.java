/*
 * Ties files ending in .smed to the project MIME type through a MIME resolver and a DataObject
 * registration that share one display name and position. It also lists the actions for that type's
 * context menu. At run time, each file of the type gets one of these data objects, whose open,
 * edit and save come from the platform's editor support.
 */
package com.weltelix.projectexplorer;

import com.weltelix.projectexplorer.xml.SMEDProjectXMLHandler;

import java.io.IOException;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.util.NbBundle;

/**
 * Data object for the project file. Its open cookie shows the file in the platform's text
 * editor; ProjectCustomizerProvider opens it that way.
 */
@MIMEResolver.ExtensionRegistration(
        displayName = "#LBL_SMEDProject_LOADER",
        mimeType = SMEDProjectXMLHandler.MIME_TYPE,
        extension = {"smed"},
        position = 300
)
@DataObject.Registration(
        mimeType = SMEDProjectXMLHandler.MIME_TYPE,
        iconBase = "com/weltelix/projectexplorer/resources/projectIcon_16x16.png",
        displayName = "#LBL_SMEDProject_LOADER",
        position = 300
)
@ActionReferences({
    // All paths name the type text/x-project+xml literally, so they apply only while MIME_TYPE
    // holds that same string. The separators after Open, Copy and Rename split the menu into the
    // groups Open | Cut, Copy | Delete, Rename | Properties, ordered by position from 100 to 1400.
    @ActionReference(
            path = "Loaders/text/x-project+xml/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"),
            position = 100,
            separatorAfter = 200
    ),
    @ActionReference(
            path = "Loaders/text/x-project+xml/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CutAction"),
            position = 300
    ),
    @ActionReference(
            path = "Loaders/text/x-project+xml/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.CopyAction"),
            position = 400,
            separatorAfter = 500
    ),
    @ActionReference(
            path = "Loaders/text/x-project+xml/Actions",
            id = @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction"),
            position = 600
    ),
    @ActionReference(
            path = "Loaders/text/x-project+xml/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.RenameAction"),
            position = 700,
            separatorAfter = 800
    ),
    @ActionReference(
            path = "Loaders/text/x-project+xml/Actions",
            id = @ActionID(category = "System", id = "org.openide.actions.PropertiesAction"),
            position = 1400
    )
})
@NbBundle.Messages("LBL_SMEDProject_LOADER=Project File")
public class SMEDProjectDataObject extends MultiDataObject {
    
    // The loader calls this once for each matching file. The platform throws
    // DataObjectExistsException if that file already has a data object.
    public SMEDProjectDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        // The platform's editor support supplies the open, edit and save cookies.
        registerEditor(SMEDProjectXMLHandler.MIME_TYPE, false);
    }
    
    // Selects level 1 of MultiDataObject's lookup scheme in place of the default 0.
    @Override
    protected int associateLookup() {
        return 1;
    }
}
