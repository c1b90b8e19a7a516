package com.weltelix.modelexplorer.api;

import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectexplorer.api.FileWatcherListener;
import com.weltelix.projectexplorer.api.FileWatcherService;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle.Messages;
import org.openide.windows.TopComponent;

/**
 * Window that lists the model files of the current project, and the service that loads them.
 * getModel serves any project passed in and keeps one shared ModelResource per project and
 * relative path; editors edit copies.
 */
@TopComponent.Description(
        preferredID = "ModelExplorer",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@Messages({
    "CTL_ModelExplorerAction=Model Explorer",
    "CTL_ModelExplorer=Model Explorer",
    "HINT_ModelExplorer=Models of the current project"
})
public final class ModelExplorer extends TopComponent implements FileWatcherListener {

    private static ModelExplorer instance = null;

    private final HashMap<SMEDProject, HashMap<String, ModelResource>> modelMap = new HashMap<>();
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> list = new JList<>(listModel);
    // Null while no project is shown; the drag handler and file events read it.
    private SMEDProject project = null;

    /**
     * Drags the selected model file out as a ProjectFileTransferable, which the editors take by
     * its MIME type.
     */
    private class ModelTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            String relPath = list.getSelectedValue();
            // Returning null when nothing is selected exports nothing.
            return relPath == null ? null : new ProjectFileTransferable(new ProjectFile(getFile(project, relPath), project));
        }
    }

    /**
     * Restores the shared instance when the window system reads the saved window back.
     */
    private static final class ResolvableHelper implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Swaps the restored window for the singleton, so reading it back never makes a second
         * instance.
         */
        public Object readResolve() {
            return instance();
        }
    }

    @TopComponent.Registration(mode = "explorer", openAtStartup = false, position = 280)
    @ActionID(category = "Window", id = "com.weltelix.modelexplorer.api.ModelExplorer")
    @ActionReference(path = "Menu/Window", position = 330)
    @TopComponent.OpenActionRegistration(
            displayName = "#CTL_ModelExplorerAction",
            preferredID = "ModelExplorer"
    )
    public static synchronized ModelExplorer instance() {
        if (instance == null) {
            instance = new ModelExplorer();
        }
        return instance;
    }

    private ModelExplorer() {
        setName(Bundle.CTL_ModelExplorer());
        setToolTipText(Bundle.HINT_ModelExplorer());
        setLayout(new BorderLayout());

        list.setDragEnabled(true);
        list.setTransferHandler(new ModelTransferHandler());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    @Override
    protected Object writeReplace() {
        return new ResolvableHelper();
    }

    public SMEDProject getProject() {
        return project;
    }

    /**
     * Shows the model files of the given project, or none for null, and follows its files on disk.
     */
    public void setProject(SMEDProject project) {
        // Setting the same project again neither rebuilds the list nor registers the listener
        // twice.
        if (this.project != project) {
            if (this.project != null) {
                // The old project's events stop before the list is cleared and refilled.
                FileWatcherService.instance().removeListener(this.project, this);
            }
            // addModels reads this field through ProjectFile and getRelativePath, so it has to be
            // set before the scan.
            this.project = project;
            listModel.clear();
            if (project != null) {
                ArrayList<String> relPaths = new ArrayList<>();
                addModels(FileUtil.toFile(project.getProjectDirectory()), relPaths);
                // Starting sorted lets addModel keep the order with its insertion scan.
                Collections.sort(relPaths);
                for (String relPath : relPaths) {
                    listModel.addElement(relPath);
                }
                FileWatcherService.instance().addListener(project, this);
            }
        }
    }

    private void addModels(File dir, ArrayList<String> relPaths) {
        // listFiles gives null for a folder that cannot be read, which is skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    addModels(file, relPaths);
                } else if (new ProjectFile(file, project).isMimeType(Model2DXMLHandler.MIME_TYPE)) {
                    relPaths.add(getRelativePath(file));
                }
            }
        }
    }

    private String getRelativePath(File file) {
        // For example "models/ship.model2d" for a file in the models folder of the project
        // directory.
        return FileUtils.relativize(file, FileUtil.toFile(project.getProjectDirectory()));
    }

    private static File getFile(SMEDProject project, String relPath) {
        // Normalized so the FileObject lookup and the file events use the same path form.
        return FileUtil.normalizeFile(new File(FileUtil.toFile(project.getProjectDirectory()), relPath));
    }

    public ModelResource getModel(SMEDProject project, String relPath) {
        return getModel(project, relPath, false);
    }

    /**
     * Returns the shared model for the path relative to the project directory, loading it on first
     * use; null for a null or empty path or a file that is no model. With reload true the file is
     * read again into the shared model, so its users see the saved state.
     */
    public ModelResource getModel(SMEDProject project, String relPath, boolean reload) {
        ModelResource result = null;
        if (project != null && relPath != null && !relPath.isEmpty()) {
            HashMap<String, ModelResource> projectModels = modelMap.get(project);
            if (projectModels == null) {
                projectModels = new HashMap<>();
                modelMap.put(project, projectModels);
            }
            result = projectModels.get(relPath);
            // With reload, an existing entry is parsed again instead of returned as is.
            if (result == null || reload) {
                File file = getFile(project, relPath);
                FileObject fo = FileUtil.toFileObject(file);
                // A missing file or one of another type gives null on first load; on reload the
                // existing entry stays unchanged.
                if (fo != null && Model2DXMLHandler.MIME_TYPE.equals(fo.getMIMEType())) {
                    Model2DXMLHandler handler = new Model2DXMLHandler(new StackedXMLHandler());
                    handler.parseFile(fo);
                    if (result == null) {
                        result = new ModelResource(new ProjectFile(file, project), relPath, handler.getModel());
                        projectModels.put(relPath, result);
                    } else {
                        // The new content goes into the existing model object, so everyone holding
                        // the shared model sees the saved state.
                        result.getModel().set(handler.getModel());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void fileCreated(ProjectFile projectFile) {
        addModel(projectFile);
    }

    /**
     * Events that come after the project was closed, or from another project, are ignored.
     */
    @Override
    public void fileDeleted(ProjectFile projectFile) {
        // Compared by identity, so events of another project or after closing do nothing.
        if (projectFile.getProject() == project) {
            listModel.removeElement(getRelativePath(projectFile.getFile()));
        }
    }

    /**
     * A file written after its creation may only now be a model.
     */
    @Override
    public void fileChanged(ProjectFile projectFile) {
        addModel(projectFile);
    }

    private void addModel(ProjectFile projectFile) {
        if (projectFile.getProject() == project && projectFile.isMimeType(Model2DXMLHandler.MIME_TYPE)) {
            String relPath = getRelativePath(projectFile.getFile());
            // Created and changed both come here, so a path already listed is not added twice.
            if (!listModel.contains(relPath)) {
                int i = 0;
                // Finds the first entry not less than the new path; "models/boat.model2d" goes
                // before "models/ship.model2d", at index 0.
                while (i < listModel.size() && listModel.get(i).compareTo(relPath) < 0) {
                    ++i;
                }
                listModel.add(i, relPath);
            }
        }
    }
}
