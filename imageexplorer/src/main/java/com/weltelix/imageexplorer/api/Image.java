package com.weltelix.imageexplorer.api;

import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.vecmath.Vector2f;

/**
 * An image file, read lazily on first use. Images of a project are shared through the image
 * explorer and know their path relative to the project's image links.
 */
public class Image {
    private final File file;
    private final SMEDProject project;
    private final String relativePath;
    /**
     * Set by the first read that succeeds; while ImageIO has no reader for the file it stays null
     * and each call reads again.
     */
    private BufferedImage bufferedImage = null;

    /**
     * An image outside any project; the file may be null.
     */
    public Image(File file) {
        this(file, null, null);
    }

    public Image(File file, SMEDProject project, String relativePath) {
        this.file = file;
        this.project = project;
        this.relativePath = relativePath;
    }

    /**
     * Reads the file on the first call; null when there is no file or no reader for its format.
     */
    public BufferedImage getBufferedImage() throws IOException {
        if (bufferedImage == null && file != null) {
            // ImageIO.read gives null when no registered reader handles the format.
            bufferedImage = ImageIO.read(file);
        }
        return bufferedImage;
    }

    public int getWidth() throws IOException {
        return getBufferedImage().getWidth();
    }

    public int getHeight() throws IOException {
        return getBufferedImage().getHeight();
    }

    /**
     * The size scaled so that the longer side is 1, e.g. 200x100 pixels give (1, 0.5).
     */
    public Vector2f getNormalizedSize() throws IOException {
        float width = getWidth();
        float height = getHeight();
        float max = Math.max(width, height);
        return new Vector2f(width / max, height / max);
    }

    /**
     * The pixel size divided by the project's pixelsPerMeter.
     */
    public Vector2f getSizeInMeters() throws IOException {
        float pixelsPerMeter = PropertyUtils.getPropertyFloat(project, SMEDProject.PROP_PIXELS_PER_METER);
        // e.g. 256x128 pixels at 64 pixels per meter give (4, 2).
        return new Vector2f(getWidth() / pixelsPerMeter, getHeight() / pixelsPerMeter);
    }

    /**
     * The path relative to the image link that holds the file, or the file name for a file link.
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * The file name without its extension.
     */
    public String getName() {
        return FileUtils.getSimpleName(file);
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        // The thumbnail cell shows this text under the picture.
        return relativePath;
    }
}
