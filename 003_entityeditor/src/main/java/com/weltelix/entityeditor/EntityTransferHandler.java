/*
 * Swing transfer handler for drops onto the entity editor. It accepts three data flavours, checked
 * in a fixed order: project files, images and entity definitions. canImport decides from the
 * flavour and, for project files and entity definitions, also from the payload. importData runs
 * the same check again, passes the payload to the editor's setImage, setModel or setParentEntity,
 * and then activates the editor. Errors while reading transfer data are logged and turn into a
 * refusal instead of propagating.
 */
package com.weltelix.entityeditor;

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
 * Transfer Handler for the entity editor: an image sets the entity's image, a model its model and
 * an entity definition its parent, unless that parent would make a cycle.
 */
public class EntityTransferHandler extends TransferHandler {

    /**
     * The editor supplies the project and the cycle check, and it receives every import.
     */
    private final EntityEditorTopComponent entityEditor;

    public EntityTransferHandler(EntityEditorTopComponent entityEditor) throws ClassNotFoundException {
        this.entityEditor = entityEditor;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        try {
            // Project files are checked first, so a transferable that offers several flavours is
            // handled as a project file.
            if (support.isDataFlavorSupported(ProjectFileTransferable.projectFileDataFlavor)) {
                Transferable t = support.getTransferable();
                // The payload itself is read here, not just its flavour, because whether a file is
                // accepted depends on its project and its type.
                ProjectFile projectFile = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                // only files of the editor's own project are accepted
                if (projectFile == null || entityEditor.getProject() != projectFile.getProject()) {
                    return false;
                }
                // Images and 2D models need no further check once the project matches.
                if (projectFile.isImageFile() || projectFile.isMimeType(Model2DXMLHandler.MIME_TYPE)) {
                    return true;
                }
                // Any other file is accepted only if it is an entity definition whose relative
                // path the editor accepts as a parent; every other file type is refused.
                return projectFile.isMimeType(EntityDefXMLParser.MIME_TYPE) && entityEditor.isValidParentEntity(projectFile.getRelativePath());

            } else if (support.isDataFlavorSupported(ImageTransferable.imageDataFlavor)) {
                // Image payloads are accepted without being read.
                return true;

            } else if (support.isDataFlavorSupported(EntityDefTransferable.entityDefDataFlavor)) {
                Transferable t = support.getTransferable();
                EntityDef entityDef = (EntityDef) t.getTransferData(EntityDefTransferable.entityDefDataFlavor);
                // A null payload is refused before the cycle check is made.
                return entityDef != null && entityEditor.isValidParentEntity(entityDef);
            }
        } catch (UnsupportedFlavorException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Reached when no known flavour matches, or after a read error has been logged.
        return false;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        // A drop is only imported when it can be, so a cyclic parent is refused here too.
        if (!canImport(support)) {
            return false;
        }
        try {
            if (support.isDataFlavorSupported(ProjectFileTransferable.projectFileDataFlavor)) {
                Transferable t = support.getTransferable();
                ProjectFile projectFile = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                // The branch order matches canImport, so the final else is only reached for entity
                // definition files, since canImport has already refused every other type.
                if (projectFile.isImageFile()) {
                    // An image file is turned into an image through the project's image explorer
                    // by its relative path, while models and parents are set by path directly.
                    entityEditor.setImage(ImageExplorer.instance().getImage(entityEditor.getProject(), projectFile.getRelativePath()));
                } else if (projectFile.isMimeType(Model2DXMLHandler.MIME_TYPE)) {
                    entityEditor.setModel(projectFile.getRelativePath());
                } else {
                    entityEditor.setParentEntity(projectFile.getRelativePath());
                }
                entityEditor.requestActive();
                return true;

            } else if (support.isDataFlavorSupported(ImageTransferable.imageDataFlavor)) {
                Transferable t = support.getTransferable();
                Image image = (Image) t.getTransferData(ImageTransferable.imageDataFlavor);
                entityEditor.setImage(image);
                entityEditor.requestActive();
                return true;

            } else if (support.isDataFlavorSupported(EntityDefTransferable.entityDefDataFlavor)) {
                Transferable t = support.getTransferable();
                EntityDef entityDef = (EntityDef) t.getTransferData(EntityDefTransferable.entityDefDataFlavor);
                entityEditor.setParentEntity(entityDef);
                entityEditor.requestActive();
                return true;
            }
        } catch (UnsupportedFlavorException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Reached only after a read error, because canImport has already ruled out unknown
        // flavours.
        return false;
    }
}
