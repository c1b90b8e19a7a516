/*
 * Represents a NetBeans project for a folder that holds a project file. It keeps editor settings
 * in a Properties bag that starts with defaults, plus a list of image-link files and folders.
 * Changes to links and properties mark the project modified through ProjectState, so the project
 * manager later calls the factory's saveProject. Changes to links and to the opened state also
 * fire property change events. The factory constructs the project and then calls loadProject,
 * which replaces the links and, when present, the properties with what the XML file holds. The
 * lookup is built lazily and exposes the project, its info, logical view, customizer and open
 * hook.
 */
package com.weltelix.projectexplorer.api;

import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyContainer;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectexplorer.ProjectCustomizerProvider;
import com.weltelix.projectexplorer.SMEDProjectLogicalView;
import com.weltelix.projectexplorer.xml.SMEDProjectXMLHandler;
import com.weltelix.utils.FileUtils;
import com.weltelix.utils.WeakPropertyChangeListener;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.vecmath.Vector4f;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.ProjectOpenedHook;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public class SMEDProject implements Project, Serializable, WeakPropertyChangeListener.PropertyChangeProvider, PropertyContainer {
    public static final String PROJECT_ICON_NAME = "com/weltelix/projectexplorer/resources/projectIcon_16x16.png";
    
    /**
     * Both the name and the display name are the project folder's name. The listener methods do
     * nothing, since no value reported here changes through this class.
     */
    private final class Info implements ProjectInformation {

        @Override
        public Icon getIcon() {
            return new ImageIcon(PROJECT_ICON);
        }

        @Override
        public String getName() {
            return getProjectDirectory().getName();
        }

        @Override
        public String getDisplayName() {
            return getName();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener pcl) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener pcl) {
        }

        @Override
        public Project getProject() {
            return SMEDProject.this;
        }
    }
    
    /**
     * The IDE calls these hooks when the project is opened or closed; setProjectOpened fires an
     * event only when the value actually changes.
     */
    private class ProjectControl extends ProjectOpenedHook {

        @Override
        protected void projectOpened() {
            setProjectOpened(true);
        }

        @Override
        protected void projectClosed() {
            setProjectOpened(false);
        }
        
    }
    
    /**
     * Loaded once, when the class is initialised, and shared by the factory's Result and by Info.
     */
    public static final Image PROJECT_ICON = ImageUtilities.loadImage(PROJECT_ICON_NAME);
    public static final String PROJECT_FILE_EXT = "smed";
    public static final String PROP_IMAGE_LINKS = "imagelinks";
    
    public static final String PROP_STATE = "state";
    public static final String PROP_PROJECT_OPENED = "projectOpened";
    
    /* *******************************************
     * Properties
     * *******************************************/
    public static final String PROP_PIXELS_PER_METER = "pixelsPerMeter";
    public static final String PROP_VIEWPORT_LOCK_AXIS = "viewportLockAxis";
    public static final String PROP_GRID_SPACING = "gridSpacing";
    public static final String PROP_GRID_COLOR = "gridColor";

    private final FileObject projectDir;
    private final FileObject projectFile;
    private final Properties properties;
    private final SwingPropertyChangeSupport propertySupport;
    private Lookup lookup = null;
    private final InstanceContent content;
    private final ArrayList<FileObject> imageLinks;
    private final ProjectState state;
    /**
     * Starts true in the constructor, so a project counts as open until the hook reports
     * otherwise.
     */
    private Boolean projectOpened;
    
    public SMEDProject(FileObject dir, FileObject projectFile, ProjectState state) throws IOException {
        this.properties = new Properties();
        // The true argument makes listeners be notified on the Swing event thread, even when a
        // change is fired from another thread.
        this.propertySupport = new SwingPropertyChangeSupport(this, true);
        this.content = new InstanceContent();
        this.imageLinks = new ArrayList<FileObject>();
        this.projectOpened = true;
        
        this.projectDir = dir;
        this.state = state;
        this.projectFile = projectFile;

        // set project properties
        this.properties.setProperty(PROP_PIXELS_PER_METER, "20");
        this.properties.setProperty(PROP_VIEWPORT_LOCK_AXIS, "y");
        this.properties.setProperty(PROP_GRID_SPACING, 1.0f);
        this.properties.setProperty(PROP_GRID_COLOR, new Vector4f(1.f, 1.f, 1.f, 0.5f));
    }
    
    public FileObject getProjectDirectory() {
        return projectDir;
    }
    
    public FileObject getProjectFile() {
        return projectFile;
    }
    
    public String getProjectPath() {
        String path = null;
        
        if (projectDir != null) {
            path = projectDir.getPath();
        }
        
        return path;
    }
    
    /**
     * Returns the internal list itself, so callers that change it directly bypass markModified and
     * the change events.
     */
    public ArrayList<FileObject> getImageLinks() {
        return imageLinks;
    }
    
    public void addImageLink(FileObject imageLink) throws IOException {
        imageLinks.add(imageLink);
        state.markModified();
        // An old value of null makes the event always fire, even though the new value is the same
        // list object as before.
        propertySupport.firePropertyChange(PROP_IMAGE_LINKS, null, imageLinks);
    }
    
    public void removeImageLink(FileObject imageLink) {
        // Removing a link that is not in the list still marks the project modified and fires the
        // event.
        imageLinks.remove(imageLink);
        state.markModified();
        propertySupport.firePropertyChange(PROP_IMAGE_LINKS, null, imageLinks);
    }
    
    /**
     * The first link in list order that matches wins. A folder link gives the image's path
     * relative to that folder, and a file link gives only its name, so link /x/b.png matching
     * b.png yields "b.png". A null file or no matching link gives null.
     */
    public String getRelativePathForImage(File imageFile) {
        String imageRelPath = null;
        
        if (imageFile != null) {
            for (FileObject link : imageLinks) {
                if (link.isFolder()) {
                    File baseDir = FileUtil.toFile(link);
                    if (FileUtils.isChildOf(imageFile, baseDir)) {
                        imageRelPath = FileUtils.relativize(imageFile, baseDir);
                        break;
                    }
                } else {
                    File linkFile = FileUtil.toFile(link);
                    if (FileUtils.isEqualTo(linkFile, imageFile)) {
                        imageRelPath = linkFile.getName();
                        break;
                    }
                }
            }
        }
        
        return imageRelPath;
    }

    @Override
    public Lookup getLookup() {
        // Built once, on the first call. Adding the project itself lets lookup(SMEDProject.class)
        // find it.
        if (lookup == null) {
            lookup = new AbstractLookup(content);
            content.add(this);
            content.add(new Info());
            content.add(new SMEDProjectLogicalView(this));
            content.add(new ProjectCustomizerProvider(this));
            content.add(new ProjectControl());
        }
        return lookup;
    }
    
    public boolean isProjectOpened() {
        return projectOpened;
    }
    
    public void setProjectOpened(boolean opened) {
        // The Boolean field is unboxed for the comparison, so repeated calls with the same value
        // fire nothing.
        if (projectOpened != opened) {
            Boolean oldValue = projectOpened;
            projectOpened = opened;
            propertySupport.firePropertyChange(PROP_PROJECT_OPENED, oldValue, projectOpened);
        }
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }
    
    /**
     * Returns the wrapper because the support holds the wrapper, not the listener; removal must
     * pass the returned object.
     */
    public PropertyChangeListener addWeakPropertyChangeListener(PropertyChangeListener listener) {
        PropertyChangeListener wl = new WeakPropertyChangeListener(listener, this);
        propertySupport.addPropertyChangeListener(wl);
        return wl;
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }
    
    public Properties getProperties() {
        return properties;
    }
    
    @Override
    public Object getProperty(String name) {
        return properties.getProperty(name);
    }
    
    @Override
    public boolean setProperty(String name, Object value) {
        // The project is marked modified only when Properties reports that the value was set.
        boolean propertySet = properties.setProperty(name, value);
        if (propertySet) {
            state.markModified();
        }
        return propertySet;
    }
    
    public void saveProject() throws IOException {
        // Writes this project to its project file through SMEDProjectXMLHandler.
        SMEDProjectXMLHandler.saveFile(this, projectFile);
    }
    
    public void loadProject() {
        // Parses the project file and replaces the image links with the parsed ones. The
        // properties are kept as defaults when the handler returns none, and neither markModified
        // nor any event is triggered.
        SMEDProjectXMLHandler xmlHandler = new SMEDProjectXMLHandler(getProjectDirectory(), new StackedXMLHandler());
        xmlHandler.parseFile(projectFile);
        
        imageLinks.clear();
        for (FileObject imageLink : xmlHandler.getImageLinks()) {
            imageLinks.add(imageLink);
        }

        if (xmlHandler.getProperties() != null) {
            properties.set(xmlHandler.getProperties());
        }
    }
}
