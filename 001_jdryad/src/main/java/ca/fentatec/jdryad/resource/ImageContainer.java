package ca.fentatec.jdryad.resource;

/**
 * Holds an image. Every change goes through {@link #setImage(Image)} so a subclass can react to it.
 */
public class ImageContainer {

    /**
     * Null until setImage is first called; getImage returns null before then.
     */
    private Image image;

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
