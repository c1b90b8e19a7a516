/*
 * Gives the whole process one access point that keeps one FileWatcher per project. A watcher is
 * created with the first listener for its project and stays in the map afterwards.
 * WeakFileWatcherListener holds its target through a weak reference, so registering it does not
 * keep the real listener alive. The first event that arrives after the target is collected removes
 * the wrapper from its project's watcher, and that event is dropped.
 */
package com.weltelix.projectexplorer.api;

import com.weltelix.projectexplorer.FileWatcher;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FileWatcherService {
    /**
     * The wrapper removes itself with its own project and itself as arguments, so it must be
     * registered for that same project.
     */
    public static class WeakFileWatcherListener implements FileWatcherListener {
        private final SMEDProject project;
        private final WeakReference<FileWatcherListener> weakListener;
        
        public WeakFileWatcherListener(SMEDProject project, FileWatcherListener listener) {
            this.project = project;
            this.weakListener = new WeakReference<FileWatcherListener>(listener);
        }
        
        private void removeListener() {
            FileWatcherService.instance().removeListener(project, this);
        }
        
        @Override
        public void fileCreated(ProjectFile projectFile) {
            FileWatcherListener listener = weakListener.get();
            // Removing the wrapper here, in the middle of a notification, does not change delivery
            // of the current batch, because Notifier iterates a copy of the list.
            if (listener == null) {
                removeListener();
            } else {
                listener.fileCreated(projectFile);
            }
        }

        @Override
        public void fileDeleted(ProjectFile projectFile) {
            FileWatcherListener listener = weakListener.get();
            if (listener == null) {
                removeListener();
            } else {
                listener.fileDeleted(projectFile);
            }
        }

        @Override
        public void fileChanged(ProjectFile projectFile) {
            FileWatcherListener listener = weakListener.get();
            if (listener == null) {
                removeListener();
            } else {
                listener.fileChanged(projectFile);
            }
        }
        
    }
    
    // singleton instance
    private static final FileWatcherService instance = new FileWatcherService();
    
    public static FileWatcherService instance() {
        return instance;
    }
    
    /**
     * SMEDProject does not override equals or hashCode, so projects are keyed by identity. A
     * watcher whose listeners are all gone stays here and is reused by the next addListener.
     */
    private final HashMap<SMEDProject, FileWatcher> projectWatcherMap = new HashMap<SMEDProject, FileWatcher>();
    
    private FileWatcherService() {
        // singleton
    }
    
    public void addListener(SMEDProject project, FileWatcherListener listener) {
        FileWatcher watcher = projectWatcherMap.get(project);
        if (watcher == null) {
            watcher = new FileWatcher(project);
            projectWatcherMap.put(project, watcher);
        }
        
        watcher.addListener(listener);
    }
    
    public void removeListener(SMEDProject project, FileWatcherListener listener) {
        FileWatcher watcher = projectWatcherMap.get(project);
        // A project that never had a listener is ignored.
        if (watcher != null) {
            watcher.removeListener(listener);
        }
    }
}
