/*
 * Registered as a NetBeans project factory, it treats a folder as a project when the folder
 * directly holds a non-folder file whose extension is PROJECT_FILE_EXT. Loaded projects are cached
 * by canonicalized folder in a static map. A second load of the same folder returns the cached
 * instance; a first load builds the project, stores it and then has it read its project file.
 * Saving is delegated to the project itself.
 */
package com.weltelix.projectexplorer;

import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectFactory2;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ProjectFactory.class)
public class SMEDProjectFactory implements ProjectFactory2 {
    
    /**
     * Static, so it is shared by every factory instance. No entry is removed anywhere here.
     */
    private final static HashMap<FileObject, SMEDProject> projectList;
    
    static {
        projectList = new HashMap<FileObject, SMEDProject>();
    }
    
    @Override
    public ProjectManager.Result isProject2(FileObject fo) {
        // A null Result tells the project manager the folder is not a project of this type.
        return (isProject(fo) ? new ProjectManager.Result(new ImageIcon(SMEDProject.PROJECT_ICON)) : null);
    }
    
    @Override
    public boolean isProject(FileObject fo) {
        return getProjectFile(fo) != null;
    }
    
    /**
     * The first matching file in getChildren order wins. A folder holding both a.smed and b.smed
     * uses whichever is listed first, and a null or non-folder argument yields null.
     */
    private FileObject getProjectFile(FileObject projectFolder) {
        FileObject result = null;
        if (projectFolder != null && projectFolder.isFolder()) {
            for (FileObject child : projectFolder.getChildren()) {
                if (!child.isFolder() && SMEDProject.PROJECT_FILE_EXT.equals(child.getExt())) {
                    result = child;
                    break;
                }
            }
        }
        
        return result;
    }
    
    @Override
    public Project loadProject(FileObject dir, ProjectState state) throws IOException {
        FileObject fo = FileUtils.canonicalize(dir);
        SMEDProject result = null;

        // Both the lookup and the cache key use the canonicalized folder, not the folder passed
        // in.
        if (projectList.containsKey(fo)) {
            result = projectList.get(fo);
        } else {
            result = (isProject(fo) ? new SMEDProject(fo, getProjectFile(fo), state) : null);
            
            if (result != null) {
                // The project is cached before its file is parsed, and the cached instance is
                // returned even when a later check of the folder would fail.
                projectList.put(fo, result);
                result.loadProject();
            }
        }

        return result;
    }
    
    @Override
    public void saveProject(Project prjct) throws IOException, ClassCastException {
        ((SMEDProject)prjct).saveProject();
    }
}
