package com.weltelix.entityexplorer.api;

import com.weltelix.projectdata.Properties;
import com.weltelix.projectexplorer.api.ProjectFile;

import java.io.File;

import org.openide.filesystems.FileObject;

/**
 * Entity definition: the properties read from one entity file, with its parentRef resolved into
 * the parent link. The entity explorer holds one shared instance per project and relative path.
 */
public class EntityDef extends Properties {
    /**
     * Final and carried over by the copy constructor, so a copy saves to and reloads the same file
     * as the shared instance.
     */
    private final ProjectFile projectFile;
    private final String relativePath;

    public EntityDef(ProjectFile projectFile, String relativePath) {
        this.projectFile = projectFile;
        this.relativePath = relativePath;
    }

    /**
     * Copies the maps and shares the parent, as the Properties copy constructor does; the file
     * identity is copied too.
     */
    public EntityDef(EntityDef rhs) {
        super(rhs);
        this.projectFile = rhs.projectFile;
        this.relativePath = rhs.relativePath;
    }

    public ProjectFile getProjectFile() {
        return projectFile;
    }

    /**
     * The path relative to the project directory, as passed to the entity explorer.
     */
    public String getRelativePath() {
        return relativePath;
    }

    public String getName() {
        return relativePath;
    }

    public File getFile() {
        // Both file accessors go through the ProjectFile given at construction.
        return projectFile.getFile();
    }

    public FileObject getFileObject() {
        return projectFile.getFileObject();
    }

    /**
     * The entity list has no renderer of its own, so it shows this text.
     */
    @Override
    public String toString() {
        return relativePath;
    }
}
