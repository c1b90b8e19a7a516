/*
 * Turns drag-and-drop onto the map editor into new entities through the editor's addEntityWith
 * methods. canImport reads a dropped project file and accepts it only when it belongs to the
 * editor's project and is an image, a model or an entity definition. Image and entity-definition
 * flavors are accepted on the flavor alone. importData runs canImport again and then checks
 * flavors in the same order, so a drop offering several flavors is handled as a project file
 * first, then as an image, then as an entity definition.
 */
package com.weltelix.map2deditor;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.entityexplorer.api.EntityDefTransferable;
import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.imageexplorer.api.ImageTransferable;
import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.TransferHandler;

import org.openide.util.Exceptions;

/**
 * Transfer Handler for the map editor: a dropped image, entity definition or model becomes a new
 * entity on the selected layer, at the cursor. Models arrive as project files of the model type.
 */
public class EntityTransferHandler extends TransferHandler {

    /**
     * The editor that receives the new entities and supplies the project that dropped files are
     * compared with.
     */
    private final Map2DEditorTopComponent mapEditor;

    public EntityTransferHandler(Map2DEditorTopComponent mapEditor) throws ClassNotFoundException {
        this.mapEditor = mapEditor;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        // A project file must be read before it can be judged, because both its owner and its type
        // matter.
        if (support.isDataFlavorSupported(ProjectFileTransferable.projectFileDataFlavor)) {
            try {
                Transferable t = support.getTransferable();
                // The check below uses !=, so the file's project must be the very object the
                // editor holds, not an equal one.
                ProjectFile projectFile = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                // only files of the editor's own project are accepted
                if (projectFile == null || mapEditor.getProject() != projectFile.getProject()) {
                    return false;
                }
                // These are the only three kinds of file importData knows how to turn into an
                // entity.
                return projectFile.isImageFile()
                        || projectFile.isMimeType(Model2DXMLHandler.MIME_TYPE)
                        || projectFile.isMimeType(EntityDefXMLParser.MIME_TYPE);

            } catch (UnsupportedFlavorException ex) {
                // A failed read makes the drop unacceptable: the trace is logged and the return
                // below refuses it.
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
            return false;
        } else {
            return support.isDataFlavorSupported(ImageTransferable.imageDataFlavor)
                    || support.isDataFlavorSupported(EntityDefTransferable.entityDefDataFlavor);
        }
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        // Repeating the check means importData never imports something canImport would refuse.
        if (!canImport(support)) {
            return false;
        }
        try {
            Transferable t = support.getTransferable();
            if (support.isDataFlavorSupported(ProjectFileTransferable.projectFileDataFlavor)) {
                ProjectFile projectFile = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                // Any file that is neither an image nor a model must be an entity definition,
                // since canImport admits only those three kinds.
                if (projectFile.isImageFile()) {
                    mapEditor.addEntityWithImage(ImageExplorer.instance().getImage(mapEditor.getProject(), projectFile.getRelativePath()));
                } else if (projectFile.isMimeType(Model2DXMLHandler.MIME_TYPE)) {
                    mapEditor.addEntityWithModel(projectFile.getRelativePath());
                } else {
                    mapEditor.addEntityWithParent(projectFile.getRelativePath());
                }
            } else if (support.isDataFlavorSupported(ImageTransferable.imageDataFlavor)) {
                mapEditor.addEntityWithImage((Image) t.getTransferData(ImageTransferable.imageDataFlavor));
            } else {
                mapEditor.addEntityWithParent((EntityDef) t.getTransferData(EntityDefTransferable.entityDefDataFlavor));
            }
            // Runs only after an entity was added without an exception.
            mapEditor.requestActive();
            return true;
        } catch (UnsupportedFlavorException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return false;
    }

}
