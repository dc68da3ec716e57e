package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A row of equal frames cut from one image.
 */
public final class ImageStrip {
    public int width;
    public int height;
    public Vector images = new Vector();

    /**
     * A width or height of -1 takes the image's height, so frames are square.
     */
    public void load(String path, int w, int h) throws IOException {
        Image strip = Image.createImage(path);
        height = h == -1 ? strip.getHeight() : h;
        width = w == -1 ? height : w;
        images.removeAllElements();
        for (int x = 0; x + width <= strip.getWidth(); x += width) {
            images.addElement(Image.createImage(strip, x, 0, width, height, 0));
        }
    }

    public Image getImage(int index) {
        return (Image) images.elementAt(index);
    }
}
