/*
 * Watches a project's folder tree and its image-link folders with a java.nio WatchService and
 * relays create, delete and modify events to listeners on the Swing event thread. The first
 * addListener creates the service, starts a background thread running processEvents and registers
 * every folder recursively. The last removeListener cancels all keys and closes the service, which
 * ends that thread through ClosedWatchServiceException. For each signalled key the watcher thread
 * queues a Notifier with invokeLater, carrying the polled events, the key's folder and a snapshot
 * of the listeners. The Notifier then keeps keyPathMap in step by registering created folders and
 * cancelling deleted ones.
 */
package com.weltelix.projectexplorer;

import com.weltelix.projectexplorer.api.FileWatcherListener;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

public class FileWatcher implements Runnable {
    private final SMEDProject project;
    /**
     * Null until the first addListener. A new service replaces it each time the listener count
     * goes from zero to one, and it is closed when the count drops back to zero.
     */
    private WatchService watcher;
    
    /**
     * Runs on the Swing event thread. Its listener list is a copy taken on the watcher thread, so
     * listeners added or removed while it runs, such as weak wrappers removing themselves, don't
     * change who receives this batch.
     */
    private final class Notifier implements Runnable {
        private final ArrayList<FileWatcherListener> listenerList;
        private final Path folder;
        private final List<WatchEvent<?>> events;
        
        public Notifier(ArrayList<FileWatcherListener> listenerList, Path folder, List<WatchEvent<?>> events) {
            this.listenerList = listenerList;
            this.folder = folder;
            this.events = events;
        }
        
        @Override
        public void run() {
            for (WatchEvent<?> event : events) {
                WatchEvent.Kind<?> kind = event.kind();
                // OVERFLOW events carry no file name, so they are skipped, and the changes lost in
                // the overflow are not reported.
                if (kind == OVERFLOW) {
                    continue;
                }
                // The filename is the
                // context of the event.
                @SuppressWarnings("unchecked")
                WatchEvent<Path> ev = (WatchEvent<Path>)event;
                // The context is a name relative to the watched folder, so resolving it against
                // the key's folder gives the full path; for example, folder /p/img and name a.png
                // give /p/img/a.png.
                Path path = folder.resolve(ev.context());
                File file = path.toFile();

                // Listeners hear about the entry before a created folder is registered. A deleted
                // entry is unwatched whether or not it was a folder, and unwatchPath does nothing
                // when no key matches it.
                forward(kind, file);
                if (kind == ENTRY_CREATE) {
                    if (file.isDirectory()) {
                        // Registration is recursive, so subfolders that already exist inside the
                        // new folder are watched as well.
                        watchPath(FileUtil.toFileObject(file), true);
                    }
                } else if (kind == ENTRY_DELETE) {
                    unwatchPath(path);
                }
            }
        }
        
        /**
         * Builds one ProjectFile and calls the matching callback on each listener. For a created
         * folder it then recurses over the folder's current children, so creating folder d that
         * holds x.png yields fileCreated for d and then for d/x.png.
         */
        private void forward(WatchEvent.Kind<?> kind, File file) {
            ProjectFile projectFile = new ProjectFile(file, project);
            for (FileWatcherListener listener : listenerList) {
                if (kind == ENTRY_CREATE) {
                    listener.fileCreated(projectFile);
                } else if (kind == ENTRY_DELETE) {
                    listener.fileDeleted(projectFile);
                } else if (kind == ENTRY_MODIFY) {
                    listener.fileChanged(projectFile);
                }
            }

            // call forward for all files in created directory
            if (kind == ENTRY_CREATE && file.isDirectory()) {
                FileObject fo = FileUtil.toFileObject(file);
                // A folder the IDE file system can't map yields null, and then its children are
                // not reported.
                if (fo != null) {
                    FileObject[] children = fo.getChildren();
                    for (FileObject child : children) {
                        forward(kind, FileUtil.toFile(child));
                    }
                }
            }
        }
    }
    // Both are changed on the event thread and read or changed on the watcher thread.
    private final List<FileWatcherListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps each registered key to the folder it watches. unwatchPath searches it by value, and
     * unwatchProject cancels every key in it.
     */
    private final Map<WatchKey, Path> keyPathMap = new ConcurrentHashMap<>();
    
    public FileWatcher(SMEDProject project) {
        this.project = project;
    }
    
    /**
     * Setup runs only on the zero-to-one transition and before the listener is added, so the
     * emptiness check sees the old count. If the service can't be created, the error is printed
     * and the listener is still added, but no watcher thread is started.
     */
    public void addListener(FileWatcherListener listener) {
        if (listeners.isEmpty()) {
            try {
                // create new WatchService and start watching project
                watcher = FileSystems.getDefault().newWatchService();
                // Starting the thread before registering is harmless, because take() blocks until
                // a key registered below is signalled.
                new Thread(this, "FileWatcher_" + project.getProjectDirectory().getName()).start();
                watchProject();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        
        listeners.add(listener);
    }
    
    /**
     * When the last listener goes, every key is cancelled and the service is closed. The watcher
     * thread's blocked take() then throws ClosedWatchServiceException and the thread returns; a
     * later addListener builds a fresh service and thread.
     */
    public void removeListener(FileWatcherListener listener) {
        listeners.remove(listener);
        
        if (listeners.isEmpty()) {
            unwatchProject();
            try {
                watcher.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }
    
    /**
     * Registers the project folder tree and then each image link; a link that is a plain file is
     * passed over by watchPath, since only folders register.
     */
    private void watchProject() {
        watchPath(project.getProjectDirectory(), true);

        ArrayList<FileObject> imageLinks = project.getImageLinks();
        for (FileObject link : imageLinks) {
            watchPath(link, true);
        }
    }
    
    /**
     * A folder that the IDE file system does not know yet comes as null and is not watched.
     */
    private void watchPath(FileObject fo, boolean recursive) {
        try {
            if (fo != null && fo.isFolder()) {
                Path path = Paths.get(fo.getPath());
                // Registering a path that is already registered with the same service returns the
                // existing key, so the map entry is overwritten rather than duplicated.
                WatchKey key = path.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
                
                keyPathMap.put(key, path);
                
                if (recursive) {
                    FileObject[] children = fo.getChildren();
                    for (FileObject child : children) {
                        if (child.isFolder()) {
                            watchPath(child, recursive);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
    
    private void unwatchProject() {
        for (WatchKey key : keyPathMap.keySet()) {
            key.cancel();
        }
        keyPathMap.clear();
    }
    
    /**
     * The map is keyed by WatchKey, so this searches linearly by value and cancels only the first
     * key whose folder equals the path. Subfolders of a deleted folder keep their own entries here
     * until processEvents drops them, which happens once reset reports them invalid.
     */
    private void unwatchPath(Path path) {
        WatchKey key = null;
        Iterator<Map.Entry<WatchKey, Path>> it = keyPathMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<WatchKey, Path> pair = it.next();
            if (pair.getValue().equals(path)) {
                key = pair.getKey();
                break;
            }
        }
        
        if (key != null) {
            key.cancel();
            keyPathMap.remove(key);
        }
    } 
    
    /**
     * Loops until the thread is interrupted or the service is closed; either way the method simply
     * returns.
     */
    private void processEvents() {
        WatchKey key;

        while(true) {
            try {
                key = watcher.take();
            } catch (InterruptedException ex) {
                return;
            } catch (ClosedWatchServiceException ex) {
                return;
            }
            
            List<WatchEvent<?>> events = key.pollEvents();
            // Events are polled even when there are no listeners, so the key can still be reset
            // below. The cast of watchable() to Path holds because only Paths are registered.
            if (!listeners.isEmpty() && !events.isEmpty()) {
                SwingUtilities.invokeLater(new Notifier(new ArrayList<>(listeners), (Path)key.watchable(), events));
            }

            // A key must be reset after polling or it is never signalled again. A false result
            // means the folder is gone or the key was cancelled, so its map entry is removed.
            boolean valid = key.reset();
            if (!valid) {
                keyPathMap.remove(key);
            }
        }
    }
    
    @Override
    public void run() {
        processEvents();
    }
}
