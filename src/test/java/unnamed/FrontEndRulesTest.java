package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the front end rests on: the key masks and the press and hold latch, text wrapping,
 * bars, the byte readers, and which images a page switch loads and frees.
 * The page switch runs first, while the intro still waits at its music prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndRulesTest {
    private static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.start(false);
        Object intro = phone.until(() -> phone.get(phone.screen, "introScreen"));
        // The intro must wait at stage 24 so the page switch test still sees the intro's images.
        phone.until(() -> (Integer) phone.get(intro, "stage") == 24);
    }

    @AfterClass
    public static void stopGame() throws Exception {
        phone.stop();
    }

    private boolean pressed(int mask) throws Exception {
        return (Boolean) phone.callStatic("DeviceScreen", "isKeyPressed", mask);
    }

    private boolean down(int mask) throws Exception {
        return (Boolean) phone.callStatic("DeviceScreen", "isKeyDown", mask);
    }

    @Test
    public void keysLatchAsPressedOnceAndHeldUntilReleased() throws Exception {
        phone.call(phone.screen, "keyPressed", (int) '4');
        // '4' latches mask 2049 as both pressed and down.
        phone.until(() -> this.pressed(2049) && this.down(2049));
        // A single key sets none of the other masks.
        assertFalse(this.pressed(8194 | 32776 | 516 | 4112));
        // Pressed lasts only until the latch clears; down stays through later frames until
        // release.
        phone.until(() -> !this.pressed(2049));
        phone.frames(3);
        assertTrue(this.down(2049));
        phone.call(phone.screen, "keyReleased", (int) '4');
        phone.until(() -> !this.down(2049));

        // Pressed and released before a frame runs, the soft key still latches mask 32 for one
        // frame.
        phone.call(phone.screen, "keyPressed", Phone.LEFT_SOFT);
        phone.call(phone.screen, "keyReleased", Phone.LEFT_SOFT);
        phone.until(() -> this.pressed(32) && this.down(32));
        phone.until(() -> !this.down(32));

        // Command 8 latches the same mask as a key press would.
        phone.callStatic("DeviceScreen", "fireCommand", 8);
        phone.until(() -> this.pressed(32776) && this.down(32776));
    }

    @Test
    public void twoQuickTapsMakeADoubleTap() throws Exception {
        phone.press('6');
        phone.press('6');
        // Two taps of '6' set a bit within 8194 in lastDoubleTap but do not count as a left double
        // tap.
        assertTrue(((Integer) phone.stat("DeviceScreen", "lastDoubleTap") & 8194) != 0);
        assertFalse((Boolean) phone.callStatic("DeviceScreen", "doubleTapLeft"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertTrue((Boolean) phone.callStatic("DeviceScreen", "doubleTapLeft"));
    }

    @Test
    public void textWrapsAtBarsAndAtTheWidth() {
        TextLayout layout = new TextLayout();
        Font font = Font.getDefaultFont();
        // Null fails; the empty string succeeds with one empty line.
        assertFalse(layout.wrap(null, font, 100));
        assertTrue(layout.wrap("", font, 100));
        assertEquals(1, layout.getLineCount());
        // '|' forces a break even when the width would fit the whole text.
        layout.wrap("ab|cd", font, 1000);
        assertEquals(2, layout.getLineCount());
        assertEquals("ab", layout.getLine(0));
        assertEquals("cd", layout.getLine(1));
        assertNull(layout.getLine(2));
        String text = "一二三四五六七八九十一二三四五六七八九十";
        // A third of the width gives at least three lines, each within the width, that join back
        // to the text with nothing lost.
        layout.wrap(text, font, font.stringWidth(text) / 3);
        assertTrue(layout.getLineCount() >= 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < layout.getLineCount(); ++i) {
            assertTrue(font.stringWidth(layout.getLine(i)) <= font.stringWidth(text) / 3);
            joined.append(layout.getLine(i));
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void barsAsNarrowAsTheirOutlineDraw() {
        Graphics g = Image.createImage(10, 10).getGraphics();
        // Bars no wider or taller than their outline must draw without throwing.
        ScreenDraw.drawBar(g, 1, 2, 0, 0, 2, 5, true);
        ScreenDraw.drawBar(g, 1, 2, 0, 0, 5, 2, false);
    }

    @Test
    public void readersAreBigEndianAndStopAtTheEnd() {
        // 14 bytes: a short, a four-byte int, then a long equal to 9.
        byte[] data = {(byte) 0xff, (byte) 0xfe, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 9};
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // Read unsigned, 0xff 0xfe is 65534; readSignedShort gives -2 for the same bytes.
        assertEquals(0xfffe, DeviceScreen.readShort(in));
        assertEquals(0x01020304, DeviceScreen.readInt(in));
        assertEquals(9L, DeviceScreen.readLong(in));
        assertEquals(-2, DeviceScreen.readSignedShort(data, 0));
        assertEquals(0xfffe, DeviceScreen.readShort(data, 0));
        assertEquals(0x01020304, DeviceScreen.readInt(data, 2));
        assertEquals(0xff, DeviceScreen.readByteAt(data, 0));
        in = new ByteArrayInputStream(data);
        DeviceScreen.skipBytes(in, 2);
        byte[] part = new byte[4];
        DeviceScreen.readFully(in, part, 0, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, part);
        try {
            // After skipping 2 and reading 4, only 8 bytes remain, so asking for 9 must throw.
            DeviceScreen.readFully(in, new byte[9], 0, 9);
            fail();
        } catch (RuntimeException e) {
        }
        try {
            // One byte cannot make a short, so the read throws.
            DeviceScreen.readShort(new ByteArrayInputStream(new byte[1]));
            fail();
        } catch (RuntimeException e) {
        }
    }

    @Test
    public void aPageSwitchLoadsWhatTheNewPageNeedsAndFreesTheRest() throws Exception {
        Object loader = phone.get(phone.screen, "imageLoader");
        Object[] images = (Object[]) phone.get(loader, "images");
        // While the intro shows, image 31 is held and 26 is not.
        assertNotNull(images[31]);
        assertNull(images[26]);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(() -> phone.get(phone.screen, "activeScreen") == phone.get(phone.screen, "menu"));
        assertNull(images[31]);
        assertNull(images[32]);
        // After the switch, each image the menu needs is loaded.
        for (int id : new int[] {16, 12, 26, 71, 72, 4, 18, 28, 52, 73, 0}) {
            assertNotNull("image " + id, images[id]);
        }
    }
}
