package com.weltelix.entityexplorer.api;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectexplorer.api.FileWatcherListener;
import com.weltelix.projectexplorer.api.FileWatcherService;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
 * Window that lists the entity definitions of the current project, and the service that loads
 * them. getEntity serves any project passed in and keeps one shared EntityDef per project and
 * relative path; editors edit copies and map entities link to the shared instance as their parent.
 */
@TopComponent.Description(
        preferredID = "EntityExplorer",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@Messages({
    "CTL_EntityExplorerAction=Entity Explorer",
    "CTL_EntityExplorer=Entity Explorer",
    "HINT_EntityExplorer=Entity definitions of the current project"
})
public final class EntityExplorer extends TopComponent implements FileWatcherListener {

    // Created by instance(); the window and its caches are shared by every caller.
    private static EntityExplorer instance = null;

    // Cache per project, then per relative path; this class never removes entries, so a reload
    // updates the same object.
    private final HashMap<SMEDProject, HashMap<String, EntityDef>> entityMap = new HashMap<>();
    private final DefaultListModel<EntityDef> listModel = new DefaultListModel<>();
    private final JList<EntityDef> list = new JList<>(listModel);
    // The project whose definitions are listed; getEntity with a project argument serves other
    // projects as well.
    private SMEDProject project = null;

    /**
     * Drags the selected definition out as an EntityDefTransferable.
     */
    private class EntityDefTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            // Copy only, so the list keeps the item after a drop.
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            EntityDef entityDef = list.getSelectedValue();
            return entityDef == null ? null : new EntityDefTransferable(entityDef);
        }
    }

    /**
     * Restores the shared instance when the window system reads the saved window back.
     */
    private static final class ResolvableHelper implements Serializable {
        private static final long serialVersionUID = 1L;

        public Object readResolve() {
            // Hands back the singleton, so reading a saved window never creates a second one.
            return instance();
        }
    }

    @TopComponent.Registration(mode = "explorer", openAtStartup = false, position = 260)
    @ActionID(category = "Window", id = "com.weltelix.entityexplorer.api.EntityExplorer")
    @ActionReference(path = "Menu/Window", position = 340)
    @TopComponent.OpenActionRegistration(
            displayName = "#CTL_EntityExplorerAction",
            preferredID = "EntityExplorer"
    )
    public static synchronized EntityExplorer instance() {
        if (instance == null) {
            instance = new EntityExplorer();
        }
        return instance;
    }

    private EntityExplorer() {
        setName(Bundle.CTL_EntityExplorer());
        setToolTipText(Bundle.HINT_EntityExplorer());
        setLayout(new BorderLayout());

        list.setDragEnabled(true);
        list.setTransferHandler(new EntityDefTransferHandler());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    @Override
    protected Object writeReplace() {
        // Only the helper is written, so no cached definitions go into the saved window state.
        return new ResolvableHelper();
    }

    public SMEDProject getProject() {
        return project;
    }

    /**
     * Shows the definitions of the given project, or none for null, and follows its files on disk.
     */
    public void setProject(SMEDProject project) {
        // The same project again changes nothing: list and listener stay as they are.
        if (this.project != project) {
            if (this.project != null) {
                // Stops listening to the old project first, so its file events no longer reach
                // this list.
                FileWatcherService.instance().removeListener(this.project, this);
            }
            this.project = project;
            listModel.clear();
            if (project != null) {
                ArrayList<EntityDef> entityDefs = new ArrayList<>();
                // getEntity(ProjectFile) compares against this.project, so the field must be set
                // before this scan.
                addEntities(FileUtil.toFile(project.getProjectDirectory()), entityDefs);
                // Sorted by relative path, the order addEntity keeps when it inserts.
                Collections.sort(entityDefs, new Comparator<EntityDef>() {
                    @Override
                    public int compare(EntityDef o1, EntityDef o2) {
                        return o1.getRelativePath().compareTo(o2.getRelativePath());
                    }
                });
                for (EntityDef entityDef : entityDefs) {
                    listModel.addElement(entityDef);
                }
                // Later creations and changes arrive through this listener.
                FileWatcherService.instance().addListener(project, this);
            }
        }
    }

    private void addEntities(File dir, ArrayList<EntityDef> entityDefs) {
        File[] files = dir.listFiles();
        // listFiles gives null for a file that is not a directory or cannot be read; nothing is
        // added then.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    addEntities(file, entityDefs);
                } else {
                    EntityDef entityDef = getEntity(new ProjectFile(file, project));
                    if (entityDef != null) {
                        entityDefs.add(entityDef);
                    }
                }
            }
        }
    }

    /**
     * Returns the shared definition of an entity file of the current project, or null when the
     * file is no entity definition or belongs to no current project.
     */
    private EntityDef getEntity(ProjectFile projectFile) {
        EntityDef result = null;
        // A file of any other project gives null, even if it is an entity definition.
        if (projectFile.getProject() == project && projectFile.isMimeType(EntityDefXMLParser.MIME_TYPE)) {
            result = getEntity(project, FileUtils.relativize(projectFile.getFile(), FileUtil.toFile(project.getProjectDirectory())));
        }
        return result;
    }

    public EntityDef getEntity(SMEDProject project, String relPath) {
        return getEntity(project, relPath, false);
    }

    /**
     * Returns the shared definition for the path relative to the project directory, loading it on
     * first use; null for a null or empty path or a file that is no entity definition. With reload
     * true the file is read again into the shared instance, so everything linked to it sees the
     * new values.
     */
    public EntityDef getEntity(SMEDProject project, String relPath, boolean reload) {
        EntityDef result = null;
        if (project != null && relPath != null && !relPath.isEmpty()) {
            // A project's map is created on its first request, even when no definition is found.
            HashMap<String, EntityDef> projectEntities = entityMap.get(project);
            if (projectEntities == null) {
                projectEntities = new HashMap<>();
                entityMap.put(project, projectEntities);
            }
            result = projectEntities.get(relPath);
            // A reload reads the file again into the existing instance rather than replacing it.
            if (result == null || reload) {
                File file = FileUtil.normalizeFile(new File(FileUtil.toFile(project.getProjectDirectory()), relPath));
                FileObject fo = FileUtil.toFileObject(file);
                // When this is null nothing is cached, and a reload leaves the old values in
                // place.
                Properties properties = new EntityDefXMLParser().parseFile(fo);
                if (properties != null) {
                    if (result == null) {
                        result = new EntityDef(new ProjectFile(file, project), relPath);
                        // Cached before the parent is resolved, so a parent chain that leads back
                        // here finds this instance instead of loading it again.
                        projectEntities.put(relPath, result);
                    }
                    // parentRef may load further definitions; a chain back to this one finds the
                    // instance cached above and getParent cuts it.
                    properties.setParent(getParent(project, result, properties.getParentRef()));
                    // Filled in place, so every child holding this instance as its parent sees the
                    // new values.
                    result.set(properties);
                }
            }
        }
        return result;
    }

    /**
     * Resolves parentRef to its shared definition; a parent whose chain leads back to the child is
     * not linked, so parent chains never loop.
     */
    private EntityDef getParent(SMEDProject project, EntityDef child, String parentRef) {
        // A null or empty parentRef gives no parent.
        EntityDef parent = getEntity(project, parentRef);
        Properties p = parent;
        // Walks up from the candidate; meeting the child means linking would close a loop. With
        // a→b and b→a, loading a links b to a, then drops a's link to b.
        while (p != null) {
            if (p == child) {
                parent = null;
                break;
            }
            p = p.getParent();
        }
        return parent;
    }

    @Override
    public void fileCreated(ProjectFile projectFile) {
        addEntity(projectFile);
    }

    @Override
    public void fileDeleted(ProjectFile projectFile) {
        // Matched by file rather than through getEntity; the shared instance stays cached.
        for (int i = 0; i < listModel.size(); ++i) {
            if (listModel.get(i).getFile().equals(projectFile.getFile())) {
                listModel.remove(i);
                // A file is listed at most once, so the first match is the only one.
                break;
            }
        }
    }

    /**
     * A file written after its creation may only now be an entity definition.
     */
    @Override
    public void fileChanged(ProjectFile projectFile) {
        addEntity(projectFile);
    }

    private void addEntity(ProjectFile projectFile) {
        EntityDef entityDef = getEntity(projectFile);
        // The shared instance is looked up, so a file already listed is not added twice.
        if (entityDef != null && !listModel.contains(entityDef)) {
            int i = 0;
            // Stops at the first entry not before it, keeping the list sorted as setProject built
            // it.
            while (i < listModel.size() && listModel.get(i).getRelativePath().compareTo(entityDef.getRelativePath()) < 0) {
                ++i;
            }
            listModel.add(i, entityDef);
        }
    }
}
