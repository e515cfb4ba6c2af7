/*
 * Turns raw image bytes into an RGB BufferedImage. createImage takes the three-bytes-per-pixel
 * path when getRgb is true and the one-grey-byte path otherwise.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;

public class DefaultImageCreationStrategy implements ImageCreationStrategy {
    private Image createRGBImage(RawImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] imgData = img.getImageData();
        int[] pixels = new int[w * h];
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Each pixel reads three bytes in red, green, blue order, so the data needs at least 3*w*h
        // bytes. The & 0xFF stops sign extension, so byte -1 gives 255. Bytes 10, 20, 30 pack to
        // 0xFF0A141E.
        for (int i = 0; i < w * h; i++)
            pixels[i] = (255 << 24) | ((imgData[3*i]&0xFF) << 16) | ((imgData[3*i+1]&0xFF) << 8) | (imgData[3*i+2]&0xFF);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    private Image createBWImage(RawImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int c;
        byte[] imgData = img.getImageData();
        int[] pixels = new int[w * h];
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            // One byte sets red, green and blue alike, so 0x80 becomes 0xFF808080, a mid grey.
            c = (imgData[i]&0xFF);
            pixels[i] = (255 << 24) | (c << 16) | (c << 8) | c;
        }
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    public Image createImage(RawImage img) {
        if (img.getRgb() == true)
            return createRGBImage(img);
        else
            return createBWImage(img);
    }
}
