/*
 * Pairs a file with its project and computes, once at construction, the file's path relative to
 * that project. Image files are located through the project's image links, and every other file is
 * located relative to the project folder. The three constructors differ only in how the File is
 * obtained.
 */
package com.weltelix.projectexplorer.api;

import com.weltelix.utils.FileUtils;
import com.weltelix.utils.ImageFileFilter;

import java.io.File;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class ProjectFile {
    private final File file;
    private final SMEDProject project;
    private String relativePath;
                
    public ProjectFile(String path, SMEDProject project) {
        this.file = new File(path);
        this.project = project;
        // The relative path is computed only here, so later changes to the image links do not
        // update it.
        setRelativePath();
    }
    
    public ProjectFile(File file, SMEDProject project) {
        this.file = file;
        this.project = project;
        setRelativePath();
    }
    
    public ProjectFile(FileObject fo, SMEDProject project) {
        this.file = FileUtil.toFile(fo);
        this.project = project;
        setRelativePath();
    }
    
    public boolean isDirectory() {
        return file.isDirectory();
    }
    
    public final boolean isImageFile() {
        return ImageFileFilter.isImageFile(file);
    }
    
    public boolean isMimeType(String mimeType) {
        boolean result = false;
        // A file with no FileObject, for example one that no longer exists, is never reported as
        // matching any MIME type.
        FileObject fo = getFileObject();
        if (fo != null) {
            result = mimeType.equals(fo.getMIMEType());
        }
        return result;
    }
    
    public String getRelativePath() {
        return relativePath;
    }
    
    private void setRelativePath() {
        if (isImageFile()) {
            // An image that lies under no image link gets a null relative path, even when it sits
            // inside the project folder.
            relativePath = project.getRelativePathForImage(file);
        } else {
            relativePath = FileUtils.relativize(file.getAbsolutePath(), project.getProjectPath());
        }
    }
    
    public File getFile() {
        return file;
    }
    
    public FileObject getFileObject() {
        // Resolved afresh on each call, so the result can become null once the file is gone.
        return FileUtil.toFileObject(file);
    }
    
    public SMEDProject getProject() {
        return project;
    }
    
    @Override
    public String toString() {
        return file.getName();
    }
}
