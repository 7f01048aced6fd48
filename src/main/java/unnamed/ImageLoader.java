package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {
    /**
     * The screens' images by id, loaded and released by PageLoader as pages need them. Image n is
     * the file "/u" + n + ".png".
     */
    public Image[] images;
    public String[] names;

    public ImageLoader() {
        this.names = new String[74];
        // There is one image slot per name, so any id below count() indexes both arrays.
        this.images = new Image[this.names.length];
        for (int i = 0; i < this.names.length; ++i) {
            this.names[i] = "u" + i;
        }
    }

    public int count() {
        return this.names.length;
    }

    public void loadAt(int id) {
        this.images[id] = createImage("/" + this.names[id] + ".png");
    }

    public int getImageWidth(int id) {
        // An id that is not loaded, or whose file failed, measures 0 by 0.
        return this.images[id] == null ? 0 : this.images[id].getWidth();
    }

    public int getImageHeight(int id) {
        return this.images[id] == null ? 0 : this.images[id].getHeight();
    }

    public void drawIcon(int id, int x, int y, int anchor, Graphics g) {
        if (this.images[id] != null) {
            // A clip left over from a region draw would cut the icon, so the full clip is restored
            // first.
            ScreenDraw.resetClip(g);
            g.drawImage(this.images[id], x, y, anchor);
        }
    }

    public void drawRegion(int x, int y, int w, int h, int sx, int sy, int id, Graphics g) {
        drawRegion(x, y, w, h, sx, sy, this.images[id], g);
    }

    public void drawRegionFlags(int x, int y, int w, int h, int sx, int sy, int id, Graphics g, int transform) {
        drawRegion(x, y, w, h, sx, sy, this.images[id], g, transform);
    }

    /**
     * Draws the w by h part of the image at (sx, sy) through a clip, so the part may reach past
     * the image's edges; the full clip is set again afterwards.
     */
    public static void drawRegion(int x, int y, int w, int h, int sx, int sy, Image image, Graphics g) {
        if (image != null) {
            g.setClip(x, y, w, h);
            // Anchor 20 is TOP|LEFT. The image is shifted so that (sx, sy) lands at (x, y): with x
            // 10 and sx 30 it is drawn at -20.
            g.drawImage(image, x - sx, y - sy, 20);
            ScreenDraw.resetClip(g);
        }
    }

    public static void drawRegion(int x, int y, int w, int h, int sx, int sy, Image image, Graphics g, int transform) {
        if (image != null) {
            g.setClip(x, y, w, h);
            // Unlike the overload above, Graphics.drawRegion throws when the region reaches past
            // the image, so the region must lie inside it.
            g.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
            ScreenDraw.resetClip(g);
        }
    }

    public static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            DeviceScreen.logMessage("no image " + path);
            return null;
        }
    }

    /**
     * Builds the PNG at path with its palette replaced: data is a whole PLTE chunk (length, type,
     * colours and CRC), so several ids can share one file in different colours.
     */
    public static Image createImage(String path, byte[] data) {
        try {
            // The resource is looked up through String's class, so path must be absolute, starting
            // with "/".
            byte[] png = DeviceScreen.readAll(path.getClass().getResourceAsStream(path));
            // Chunks follow the 8-byte signature: a 4-byte length, a 4-byte type, the data, a
            // 4-byte CRC.
            int pos = 8;
            while (pos + 8 <= png.length) {
                int length = DeviceScreen.readInt(png, pos);
                if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                    // A chunk spans 12 bytes of length, type and CRC plus its data: a 9-byte
                    // palette at 33 ends at 54.
                    int end = pos + 12 + length;
                    byte[] swapped = new byte[png.length - (end - pos) + data.length];
                    System.arraycopy(png, 0, swapped, 0, pos);
                    System.arraycopy(data, 0, swapped, pos, data.length);
                    System.arraycopy(png, end, swapped, pos + data.length, png.length - end);
                    return Image.createImage(swapped, 0, swapped.length);
                }
                pos += 12 + length;
            }
            // A file with no PLTE chunk loads unchanged.
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            DeviceScreen.logMessage("no image " + path);
            return null;
        }
    }
}
