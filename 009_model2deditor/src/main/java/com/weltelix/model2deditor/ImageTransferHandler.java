/*
 * Accepts images dropped onto the model editor, either as a project file or as an image object,
 * and hands them to the editor. canImport lets a project file through only when it belongs to the
 * editor's project and is an image file, and accepts any offer carrying the image flavor without
 * reading it. importData resolves the image, passes it to the editor's setImage and then calls
 * requestActive on the editor. Failures while reading the transfer data are printed through
 * Exceptions and turn into a refused drop.
 */
package com.weltelix.model2deditor;

import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.imageexplorer.api.ImageTransferable;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.TransferHandler;

import org.openide.util.Exceptions;

/**
 * Transfer Handler for images, which allows drag / drop
 */
public class ImageTransferHandler extends TransferHandler {

    private final Model2DEditorTopComponent modelEditor;

    public ImageTransferHandler(Model2DEditorTopComponent modelEditor) throws ClassNotFoundException {
        this.modelEditor = modelEditor;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        // The project-file flavor is checked first, so an offer carrying both flavors is judged
        // only by the project-file rules.
        if (support.isDataFlavorSupported(ProjectFileTransferable.projectFileDataFlavor)) {
            try {
                Transferable t = support.getTransferable();
                ProjectFile projectFile = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                if (projectFile == null) {
                    return false;
                }

                // ensure the image is from the same project
                boolean sameProject = modelEditor.getProject() == projectFile.getProject();
                return sameProject && projectFile.isImageFile();

            } catch (UnsupportedFlavorException ex) {
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
            // Reached only when reading the transfer data threw; the drop is refused.
            return false;
        } else {
            return support.isDataFlavorSupported(ImageTransferable.imageDataFlavor);
        }
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        try {
            if (support.isDataFlavorSupported(ProjectFileTransferable.projectFileDataFlavor)) {
                Transferable t = support.getTransferable();
                ProjectFile projectFile = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                if (projectFile != null) {
                    // The dropped file is looked up again through ImageExplorer by the editor's
                    // own project and the file's relative path.
                    modelEditor.setImage(ImageExplorer.instance().getImage(modelEditor.getProject(), projectFile.getRelativePath()));
                    modelEditor.requestActive();
                    return true;
                }
                return false;

            } else if (support.isDataFlavorSupported(ImageTransferable.imageDataFlavor)) {
                Transferable t = support.getTransferable();
                Image ir = (Image) t.getTransferData(ImageTransferable.imageDataFlavor);
                modelEditor.setImage(ir);
                modelEditor.requestActive();
                return true;

            }
        } catch (UnsupportedFlavorException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Reached when neither flavor is offered or reading the data threw.
        return false;
    }

}
