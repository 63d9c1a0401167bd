/*
 * Checks ResourceLoader's static helpers against Java's own maths and image classes. The atan2 and
 * sine tables are checked on a circle of 256 steps, along with integer square root, line
 * intersection and the seeded random generator. The last tests cover little-endian resource
 * reading and building a PNG by patching a palette piece into a template.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ResourceLoaderTest {

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void lookupTablesFollowAtan2AndSine() {
        ResourceLoader.buildAtanTable();
        // Every angle of the turn: each octant, both axes and the four diagonals
        for (int angle = 0; angle < 256; ++angle) {
            // A point at radius 1000 on a 256-step circle: angle 32 is 45 degrees, giving (707,
            // 707).
            int x = (int) Math.round(1000 * Math.cos(angle * Math.PI / 128));
            int y = (int) Math.round(1000 * Math.sin(angle * Math.PI / 128));
            // Masking to 0..255 accepts one step either way, so 255 means one below the angle,
            // including across the wrap from 0.
            int step = (ResourceLoader.atan2Lookup(y, x) - angle) & 0xFF;
            assertTrue("angle " + angle + " gives " + ResourceLoader.atan2Lookup(y, x), step <= 1 || step == 255);
        }

        int[] sine = ResourceLoader.buildSineTable();
        assertEquals(0, sine[0]);
        // The sine table is 16.16 fixed point: 65536 stands for 1.0 at the quarter turn, 64.
        assertEquals(65536, sine[64]);
        assertEquals(0, sine[128]);
        assertEquals(-65536, sine[192]);
        for (int angle = 0; angle < 256; ++angle) {
            assertEquals(65536 * Math.sin(angle * Math.PI / 128), sine[angle], 1.0);
        }
    }

    @Test
    public void integerMaths() {
        for (int x = 1; x < 100000; x += 7) {
            int root = ResourceLoader.isqrt(x);
            // The root is the floor: x = 8 gives 2, since 4 <= 8 < 9.
            assertTrue(x + " gives " + root, root * root <= x && (root + 1) * (root + 1) > x);
        }

        int[] result = new int[2];
        // The two diagonals of a 64 square cross at its centre.
        assertTrue(ResourceLoader.intersectLines(new int[][] { { 0, 0 }, { 64, 64 }, { 0, 64 }, { 64, 0 } }, result));
        assertArrayEquals(new int[] { 32, 32 }, result);
        // Both lines have slope 1/2 and lie 10 apart, so they never meet.
        assertFalse(ResourceLoader.intersectLines(new int[][] { { 0, 0 }, { 100, 50 }, { 0, 10 }, { 100, 60 } }, result));
    }

    @Test
    public void randomFollowsItsSeed() {
        ResourceLoader.seedRandom();
        int first = ResourceLoader.nextRandom();
        int second = ResourceLoader.nextRandom();

        // seedRandom skips up to 255 values of the generator that starts at its fixed seed
        long seed = -739132197L;
        int previous = 0;
        // 257 outputs cover up to 255 skipped values plus the two values read.
        for (int i = 0; i <= 256; ++i) {
            // Linear congruential step; each output is the bits of the seed above bit 16.
            seed = (1103515245L * seed) + 12345L;
            int value = (int) (seed >> 16);
            if (i > 0 && previous == first && value == second) {
                return;
            }
            previous = value;
        }
        fail("the two numbers are not the generator's");
    }

    @Test
    public void resourcesAreReadLittleEndianAndAMissingImageIsNull() {
        // 128 bytes are read as 64 shorts, low byte first.
        short[] sine = ResourceLoader.readShorts("/sintab.bin", 128);
        assertEquals(64, sine.length);
        assertEquals(1608, sine[1]);
        // 65516 read as a short is -20, which shows the high byte's sign is kept.
        assertEquals((short) 65516, sine[63]);

        // A missing resource gives null rather than an exception.
        assertNull(ResourceLoader.loadImage("/missing.png", 0));
    }

    @Test
    public void createImageFromBufferCopiesTheIndexedPieceIntoTheTemplate() throws Exception {
        // A template: a one-pixel PNG whose one palette colour is red
        BufferedImage pixel = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED,
                                                new IndexColorModel(1, 1, new byte[] { -1 }, new byte[1], new byte[1]));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(pixel, "png", png);
        byte[] template = png.toByteArray();
        // The offset points just past the chunk type, at the first palette byte, which is followed
        // by the chunk's CRC.
        int offset = new String(template, "ISO-8859-1").indexOf("PLTE") + 4;

        // Pieces of 7 bytes: a palette colour and its chunk's CRC; piece 0 is green, piece 1 blue
        byte[] pieces = { (byte) offset, (byte) (offset >> 8), 0, 0, 7, 0, 0, 0 };
        pieces = concat(pieces, palette(0, 0xFF, 0));
        pieces = concat(pieces, palette(0, 0, 0xFF));

        // Piece 1, blue, is written over the template's red palette entry and its CRC.
        Image image = ResourceLoader.createImageFromBuffer(template, pieces, template.length, 1);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The mask drops alpha so that only the colour is compared.
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }

    private static byte[] palette(int r, int g, int b) {
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its type and data but not its length, so the patched chunk
        // stays valid.
        crc.update(new byte[] { 'P', 'L', 'T', 'E', (byte) r, (byte) g, (byte) b });
        long c = crc.getValue();
        // The CRC is written high byte first, as PNG stores it.
        return new byte[] { (byte) r, (byte) g, (byte) b, (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c };
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
