import java.awt.Image;

/**
 * Turns a raw camera frame into an Image.
 */
public interface ImageCreationStrategy {
    public Image createImage(RawImage img);
}
