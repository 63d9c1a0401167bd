/*
 * Static helpers: reading bytes or little-endian shorts from jar resources, loading images, a
 * seeded linear congruential random generator, an integer square root, line intersection, and
 * fixed-point trigonometry built from small binary resources. The constructor must run before any
 * resource read, because reads go through the stored MIDlet's class. buildAtanTable fills the
 * shared lookupTable that atan2Lookup reads, while buildSineTable returns its table to the caller.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ResourceLoader {

    private static MIDlet                            midlet;
    
    private static long                              seed;
    /**
     * Holds 520 bytes: eight 64-entry rows, one per octant selected by the sign and swap bits in
     * atan2Lookup, followed by eight entries for exact diagonals.
     */
    private static byte[]                            lookupTable;
    
    public static String           filesPath = "/files.bin";

    public ResourceLoader(MIDlet aMidlet) {
        midlet = aMidlet;
    }
    
    /**
     * Loops because read may return fewer bytes than asked; at end of stream it stops, leaving the
     * rest of data as zeros, and it swallows exceptions.
     */
    private static void readFully(InputStream in, byte[] data, int offset, int length) throws Exception
    {
        int   readBytes;

        try {
            while (length > 0 && (readBytes = in.read(data, offset, length)) >= 0) {
                offset += readBytes;
                length -= readBytes;
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Returns null when the stream cannot be used; a missing resource gives a null stream, and
     * closing it throws into the catch.
     */
    public static byte[] readBytes(String theResourceName, int len) {
        byte[]                          data;
        InputStream                     is;
    
        try {
            is = midlet.getClass().getResourceAsStream(theResourceName);
            data = new byte[len];
            readFully(is, data, 0, len);
            is.close();
        }
        catch (Exception e) {
            data = null;
        }
    
        return data;
    }
    
    /**
     * len counts bytes, and len >> 1 shorts are read, so an odd final byte is ignored; bytes 0x34
     * then 0x12 give 0x1234.
     */
    public static short[] readShorts(String theResourceName, int len)
    {
        InputStream                     is = null;
        short[]                         data = null;
        byte[]                          buffer = new byte[]{ 0, 0 };
        
        try {
            is = midlet.getClass().getResourceAsStream(theResourceName);
            data = new short[len >> 1];
            for (int i = 0; i < (len >> 1); ++i) {
                readFully(is, buffer, 0, 2);
                data[i] = (short)((buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8)); // LSB first (little endian)
            }
            is.close();
        }
        catch (Exception e) {
            data = null;
        }

        return data;
    }
    
    public static Image loadImage(String aImage, int index) {
        try {
            return Image.createImage(aImage);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Starts from a fixed seed, then advances it 0 to 255 steps, chosen by the low 8 bits of the
     * clock.
     */
    public static void seedRandom() {
        seed = -739132197L;

        int  i = (int)System.currentTimeMillis() & 0xFF;

        while (i-- > 0) {
            nextRandom();
        }
    }
    
    // PRECONDITION: Should be called once following the invocation of seedRandom()
     public static int nextRandom() {
        // Linear congruential generator: (1103515245 * s) + 12345
        seed = (1103515245L * seed) + 12345L;

        // Returns bits 16 to 47 of the 64-bit seed, dropping the low 16 bits.
        return (int)(seed >> 16);
     }
    
    // Does an integer square-root.
    public static int isqrt(int x) {
        if (x <= 0) {
            return 1;
        }
        
        int  n;
    
        // Newton iteration n = (n + x / n) / 2 starting from x stops once n no longer decreases
        // and keeps the previous value. Example: x = 10 gives 10, 5, 3, then 3 again, so the
        // result is 3.
        for (n = x; ;) {
            int m = n;
            n = (n + (x / n)) >> 1;
            if (n >= m || n <= 0) {
                n = m;
                break;
            }
        }
        
        return n;
    }
    
    // Constructs tables which map atan2(y, x) (actually (y / x)) to a degree value between 0-255
    public static void buildAtanTable() {
        int  i;
        
        lookupTable = new byte[(4 * 128) + 8];
        byte[] atanTable = readBytes("/atan.bin", 32);
        // The last 8 bytes of atan.bin go unchanged to the diagonal entries at 512 to 519.
        System.arraycopy(atanTable, 24, lookupTable, 512, 8);
        
        int  index;
        int  indexIncrement;
        
        // Bytes 0 to 15 hold a start value and an increment for each of the eight rows, and rows
        // start 64 entries apart.
        for (i = 0, index = 0, indexIncrement = 64; i < 16; i += 2, index += indexIncrement) {
            fillAtanRow(atanTable, atanTable[i], index, atanTable[i + 1]);
        }
        
        atanTable = null;
        System.gc();
    }
    
    /**
     * Fills 64 entries from val, adding increment after an entry whenever the matching bit of
     * bytes 16 to 23 is set, taking each byte's bits from high to low; all rows share these 64
     * bits. Example: bits 1, 0, 0 give entries val, val + increment, val + increment.
     */
    private static void fillAtanRow(byte[] atanTable, int val, int index, int increment) {
        int  bit = 7;
        int  j = 16;
        
        for (int i = 0; i < 64; ++i) {
            lookupTable[index + i] = (byte)val;
            
            if ((atanTable[j] & (1 << bit)) != 0) {
                val += increment;
            }
            
            if (--bit < 0) {
                bit = 7;
                ++j;
            }
        }
    }
    
    /**
     * Folds the vector into the first octant, recording y < 0 as bit 256, x < 0 as bit 128, and
     * |x| < |y| as bit 64 with the two swapped. It then indexes the row by (y << 6) / x, which
     * lies in 0 to 63 because y < x. Example: y = 1, x = 2 reads entry 32 of row 0. Any exception,
     * such as a call before buildAtanTable, gives 0.
     */
    public static int atan2Lookup(int y, int x) {
        int                        theta;
        
        try {
            int                        index = 0;
            
            if (y < 0) {
                index |= 256;
                y = -y;
            }
            
            if (x < 0) {
                index |= 128;
                x = -x;
            }
        
            if (y == x) {
                // Equal magnitudes skip the division: index >> 6 maps the sign bits to diagonal
                // entry 0, 2, 4 or 6.
                theta = lookupTable[512 + (index >> 6)] & 0xFF;
            }
            else
            {
                if (x < y) {
                    index |= 64;
                    theta = y;
                    y = x;
                    x = theta;
                }
        
                // x can be zero here only when the original x was zero and y was not, so the row's
                // first entry is used.
                if (x == 0) {
                    theta = lookupTable[index] & 0xFF;
                }
                else {
                    theta = lookupTable[index + ((y << 6) / x)] & 0xFF;
                }
            }
        }
        catch (Exception e) {
            theta = 0;
        }
    
        return theta;
    }
    
    // Constructs a lookup table of sine values for 0-255 degrees (as 16.16 fixed point)
    public static int[] buildSineTable() {
        int                        i, j, index, offset;
        int[]                      sine;
        int                        value;
        int                        step;
        byte[]                     data;
        
        index = 0;
        sine = new int[256];
        data = readBytes("/sintab.bin", 128);
    
        // Two passes fill entries 0 to 127 and then 128 to 255 with the same values, negated in
        // the second pass.
        for (j = 0; j < 2; ++j) {
            i = 0;
            offset = 0;
            value = 0;
            step = 2;
       
            while (i < 128)
            {
                // Entries 0 to 63 of each pass come from the 64 little-endian values in order, and
                // entry 64 is 65536, which is 1.0 in 16.16. The step then turns to -2, so entries
                // 65 to 127 read offsets 126 down to 2, mirroring entries 63 down to 1.
                if (i == 64) {
                    value = 65536;
                    step = -step;
                }
                else {
                    value = (0xFF & data[offset]) | ((0xFF & data[offset + 1]) << 8);
                }
                
                if (j == 1) {
                    value = -value;
                }
                sine[index] = value;
                
                ++index;
                ++i;
                offset += step;
            }
        }

        data = null;
        System.gc();

        return sine;
    }
    
    /**
     * Intersects the infinite line through points[0] and points[1] with the one through points[2]
     * and points[3]. A is the position along the first line in 8-bit fixed point, where 256 means
     * points[1]. When D is 0 (parallel lines) it returns false and leaves result untouched.
     * Example: (0,0)-(10,0) and (5,-5)-(5,5) give B 50, D 100 and A 128, so the result is (5, 0).
     */
    public static boolean intersectLines(int[][] points, int[] result)
    {
        int  A, B, D;
        
        B = ((points[3][0] - points[2][0]) * (points[0][1] - points[2][1]));
        B -= ((points[3][1] - points[2][1]) * (points[0][0] - points[2][0]));
        D = ((points[3][1] - points[2][1]) * (points[1][0] - points[0][0]));
        D -= ((points[3][0] - points[2][0]) * (points[1][1] - points[0][1]));
        
        // Check if parallel
        if (D == 0) {
            return false;
        }
        
        A = (B << 8) / D;
        result[0] = points[0][0] + ((A * (points[1][0] - points[0][0])) >> 8);
        result[1] = points[0][1] + ((A * (points[1][1] - points[0][1])) >> 8);
        
        return true;
    }
    
    /**
     * imgBuffer begins with a header: bytes 0 and 1 give a little-endian offset into buffer, bytes
     * 4 and 5 give the little-endian size of each image, and the images follow from byte 8. Image
     * imgIndex is copied into buffer at that offset, then the first bufferLen bytes of buffer are
     * decoded. Example: size 100 and imgIndex 2 copy from byte 208.
     */
    public static Image createImageFromBuffer(byte[] buffer, byte[] imgBuffer, int bufferLen, int imgIndex){
    	int imgSize = (0xFF & imgBuffer[4]) | ((0xFF & imgBuffer[5]) << 8);
    	System.arraycopy(imgBuffer, 8+(imgSize*imgIndex), buffer, (0xFF & imgBuffer[0]) | ((0xFF & imgBuffer[1]) << 8), imgSize);
    	
    	return Image.createImage(buffer, 0, bufferLen);
    }
}
