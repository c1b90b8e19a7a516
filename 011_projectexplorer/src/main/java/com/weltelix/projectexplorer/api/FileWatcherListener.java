package com.weltelix.projectexplorer.api;

/**
 * Callbacks are delivered on the Swing event thread. Files inside a newly created folder are also
 * reported through fileCreated.
 */
public interface FileWatcherListener {
    /**
     * Called when a file in the project is created
     * @param projectFile created file
     */
    void fileCreated(ProjectFile projectFile);
    
    /**
     * Called when a file in the project is deleted
     * @param projectFile deleted file
     */
    void fileDeleted(ProjectFile projectFile);
    
    /**
     * Called when a file in the project was modified
     * @param projectFile modified file
     */
    void fileChanged(ProjectFile projectFile);
}
