package com.weltelix.imageexplorer.api;

import com.weltelix.projectexplorer.api.FileWatcherListener;
import com.weltelix.projectexplorer.api.FileWatcherService;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.ImageFileFilter;
import com.weltelix.utils.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle.Messages;
import org.openide.windows.TopComponent;

/**
 * Window that shows thumbnails of the images under the current project's image links, and the
 * service that loads them. getImage serves any project passed in and keeps one shared Image per
 * project and relative path.
 */
@TopComponent.Description(
        preferredID = "ImageExplorer",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@Messages({
    "CTL_ImageExplorerAction=Image Explorer",
    "CTL_ImageExplorer=Image Explorer",
    "HINT_ImageExplorer=Images of the current project"
})
public final class ImageExplorer extends TopComponent implements FileWatcherListener, PropertyChangeListener {

    private static ImageExplorer instance = null;

    // Cache per project, then per relative path; this class never removes entries.
    private final HashMap<SMEDProject, HashMap<String, Image>> imageMap = new HashMap<>();
    // Image does not override equals, so keys compare by identity; sharing Images through imageMap
    // keeps one thumbnail per relative path.
    private final HashMap<Image, ImageIcon> thumbnailMap = new HashMap<>();
    private final DefaultListModel<Image> listModel = new DefaultListModel<>();
    private final JList<Image> list = new JList<>(listModel);
    private SMEDProject project = null;

    /**
     * Drags the selected image out as an ImageTransferable.
     */
    private class ImageTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            // Copy only, so the list keeps the item after a drop.
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            Image image = list.getSelectedValue();
            return image == null ? null : new ImageTransferable(image);
        }
    }

    /**
     * Shows each image as a thumbnail above its relative path.
     */
    private class ThumbnailRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Thumbnails are made when a cell is first painted and cached after that.
            label.setIcon(getThumbnail((Image) value));
            // Text centred below the icon.
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setVerticalTextPosition(SwingConstants.BOTTOM);
            return label;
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

    @TopComponent.Registration(mode = "explorer", openAtStartup = false, position = 270)
    @ActionID(category = "Window", id = "com.weltelix.imageexplorer.api.ImageExplorer")
    @ActionReference(path = "Menu/Window", position = 320)
    @TopComponent.OpenActionRegistration(
            displayName = "#CTL_ImageExplorerAction",
            preferredID = "ImageExplorer"
    )
    public static synchronized ImageExplorer instance() {
        if (instance == null) {
            instance = new ImageExplorer();
        }
        return instance;
    }

    private ImageExplorer() {
        setName(Bundle.CTL_ImageExplorer());
        setToolTipText(Bundle.HINT_ImageExplorer());
        setLayout(new BorderLayout());

        list.setCellRenderer(new ThumbnailRenderer());
        list.setDragEnabled(true);
        list.setTransferHandler(new ImageTransferHandler());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    @Override
    protected Object writeReplace() {
        // Only the helper is written, so no cached images go into the saved window state.
        return new ResolvableHelper();
    }

    public SMEDProject getProject() {
        return project;
    }

    /**
     * Shows the images of the given project, or none for null, and follows its files on disk and
     * its image links.
     */
    public void setProject(SMEDProject project) {
        // The same project again changes nothing: list and listeners stay as they are.
        if (this.project != project) {
            if (this.project != null) {
                FileWatcherService.instance().removeListener(this.project, this);
                // Both listeners come off the old project before switching, so neither its files
                // nor its links reach this list.
                this.project.removePropertyChangeListener(this);
            }
            this.project = project;
            // listImages reads this.project, so the field is set first.
            listImages();
            if (project != null) {
                FileWatcherService.instance().addListener(project, this);
                project.addPropertyChangeListener(this);
            }
        }
    }

    private void listImages() {
        listModel.clear();
        if (project != null) {
            ArrayList<Image> images = new ArrayList<>();
            for (FileObject link : project.getImageLinks()) {
                addImages(FileUtil.toFile(link), images);
            }
            // Sorted by relative path, the order fileCreated keeps when it inserts.
            Collections.sort(images, new Comparator<Image>() {
                @Override
                public int compare(Image o1, Image o2) {
                    return o1.getRelativePath().compareTo(o2.getRelativePath());
                }
            });
            for (Image image : images) {
                // Two files with the same relative path map to one shared Image, which contains,
                // by identity, lets in only once.
                if (!listModel.contains(image)) {
                    listModel.addElement(image);
                }
            }
        }
    }

    private void addImages(File file, ArrayList<Image> images) {
        // A file link is no directory, so it is taken as a single file.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null for a folder that cannot be read; it is skipped.
            if (files != null) {
                for (File child : files) {
                    addImages(child, images);
                }
            }
        } else {
            Image image = getImage(new ProjectFile(file, project));
            if (image != null) {
                images.add(image);
            }
        }
    }

    /**
     * Returns the shared image of a file of the current project, or null when the file is no
     * image, lies outside every image link or belongs to no current project.
     */
    private Image getImage(ProjectFile projectFile) {
        Image result = null;
        // The identity check drops events from other projects; a null relative path means no image
        // link holds the file.
        if (projectFile.getProject() == project && projectFile.isImageFile() && projectFile.getRelativePath() != null) {
            result = getImage(project, projectFile.getRelativePath());
        }
        return result;
    }

    /**
     * Returns the shared image for a path relative to the project's image links, creating it on
     * first use; null for a null or empty path or one that no image link holds. As for
     * SMEDProject.getRelativePathForImage, the first link that matches wins: a folder link that
     * holds the file, or a file link with that file name.
     */
    public Image getImage(SMEDProject project, String relPath) {
        Image result = null;
        if (project != null && relPath != null && !relPath.isEmpty()) {
            HashMap<String, Image> projectImages = imageMap.get(project);
            if (projectImages == null) {
                projectImages = new HashMap<>();
                imageMap.put(project, projectImages);
            }
            result = projectImages.get(relPath);
            // A cached Image is returned without checking the links again.
            if (result == null) {
                for (FileObject link : project.getImageLinks()) {
                    File linkFile = FileUtil.toFile(link);
                    File file = null;
                    // A folder link resolves the path below it; a file link matches only when its
                    // name equals the whole path.
                    if (link.isFolder()) {
                        file = FileUtil.normalizeFile(new File(linkFile, relPath));
                    } else if (linkFile.getName().equals(relPath)) {
                        file = linkFile;
                    }
                    // The file must exist and have an image name; otherwise the next link is
                    // tried.
                    if (file != null && file.isFile() && ImageFileFilter.isImageFile(file)) {
                        result = new Image(file, project, relPath);
                        // Only found images are cached, so a miss is looked up again on the next
                        // call.
                        projectImages.put(relPath, result);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The image scaled down to fit the thumbnail cell, keeping its aspect ratio, and centred in it;
     * an image that cannot be read leaves the cell empty.
     */
    private ImageIcon getThumbnail(Image image) {
        ImageIcon icon = thumbnailMap.get(image);
        if (icon == null) {
            // The blank image the scaled picture is drawn into; it stays blank when reading fails.
            BufferedImage thumbnail = ImageUtils.createThumbnail();
            try {
                BufferedImage bi = ImageUtils.createThumbnail(image.getBufferedImage());
                if (bi != null) {
                    Graphics2D g = thumbnail.createGraphics();
                    // Centres the picture: a 100x50 picture in a 100x100 cell would be drawn at
                    // (0, 25).
                    g.drawImage(bi, (thumbnail.getWidth() - bi.getWidth()) / 2, (thumbnail.getHeight() - bi.getHeight()) / 2, null);
                    g.dispose();
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
            icon = new ImageIcon(thumbnail);
            // Cached even when blank, so a failed read is not tried again until fileChanged drops
            // the entry.
            thumbnailMap.put(image, icon);
        }
        return icon;
    }

    /**
     * Lists the images again when the project's image links change.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Other project properties leave the list as it is.
        if (SMEDProject.PROP_IMAGE_LINKS.equals(evt.getPropertyName())) {
            listImages();
        }
    }

    @Override
    public void fileCreated(ProjectFile projectFile) {
        Image image = getImage(projectFile);
        // Only the current project's images; contains keeps a file that is already listed from
        // appearing twice.
        if (image != null && !listModel.contains(image)) {
            int i = 0;
            // Stops at the first entry not before it, keeping the list sorted as listImages built
            // it.
            while (i < listModel.size() && listModel.get(i).getRelativePath().compareTo(image.getRelativePath()) < 0) {
                ++i;
            }
            listModel.add(i, image);
        }
    }

    @Override
    public void fileDeleted(ProjectFile projectFile) {
        for (int i = 0; i < listModel.size(); ++i) {
            // Matched by file; the Image stays in imageMap and thumbnailMap.
            if (listModel.get(i).getFile().equals(projectFile.getFile())) {
                listModel.remove(i);
                break;
            }
        }
    }

    /**
     * Drops the thumbnail of a listed image, so it is made again from the file as it is now.
     */
    @Override
    public void fileChanged(ProjectFile projectFile) {
        Image image = getImage(projectFile);
        // A repaint is needed only when a thumbnail was dropped; images without one are drawn
        // fresh anyway.
        if (image != null && thumbnailMap.remove(image) != null) {
            list.repaint();
        }
    }
}
