package com.weltelix.modelexplorer.api;

import com.weltelix.projectdata.Model;
import com.weltelix.projectexplorer.api.ProjectFile;

/**
 * A model read from one model file. The model explorer holds one shared instance per project and
 * relative path; editors work on copies.
 */
public class ModelResource {
    private final ProjectFile projectFile;
    private final String relativePath;
    /**
     * The reference never changes; a reload fills this same model.
     */
    private final Model model;

    public ModelResource(ProjectFile projectFile, String relativePath, Model model) {
        this.projectFile = projectFile;
        this.relativePath = relativePath;
        this.model = model;
    }

    /**
     * A working copy: the model is cloned, so edits on the copy do not reach rhs.
     */
    public ModelResource(ModelResource rhs) {
        // File and path are shared with the original; only the model is cloned.
        this.projectFile = rhs.projectFile;
        this.relativePath = rhs.relativePath;
        this.model = rhs.model.clone();
    }

    public Model getModel() {
        return model;
    }

    public ProjectFile getProjectFile() {
        return projectFile;
    }

    /**
     * The path relative to the project directory, as passed to the model explorer.
     */
    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public String toString() {
        return relativePath;
    }
}
