/*
 * Runs the game application: it takes frame ticks, drawing, key and pointer input from the canvas
 * and passes each one to the ScreenManager and, while state 3 is active, to the current
 * GameEngine. A single integer state picks the path. update() loads the header, packs, settings
 * and font, then enters state 1. startGame() enters state 4, where advanceTime() runs one loading
 * step per frame once the screen is idle. restart() enters state 3. Sound uses one looping slot
 * and one one-shot slot on the ImageHolder, which onPause and onResume stop and restart. Static
 * helpers provide 8.8 fixed-point maths with lookup tables, a varint reader, clip intersection and
 * PNG palette replacement.
 */
package unnamed;

import com.dp.cmcc.xjoys.InfoCanvas;
import com.ea.sdk.DataSource;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.GameListener;
import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.MoreGames;
import com.ea.sdk.ResourceManager;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SoundManager;
import com.ea.sdk.Text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameApp implements DataSource, GameListener, TuningConstants {

    /**
     * 1.0 in 8.8 fixed point, so 256. roundFixed divides by it and adds half of it.
     */
    private static int fixedOne = 1 << 8;
    /**
     * 256 entries, one per step of a 256-step turn, in 8.8 fixed point: 0 at index 0, the peak 256
     * at index 64, 0 at 128 and -256 at 192.
     */
    private static int[] sinTable = {
        0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92,
        97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176,
        181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234,
        236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255,
        256, 255, 255, 255, 254, 254, 253, 252, 251, 249, 248, 246, 244, 243, 241, 238,
        236, 234, 231, 228, 225, 222, 219, 216, 212, 209, 205, 201, 197, 193, 189, 185,
        181, 176, 171, 167, 162, 157, 152, 147, 142, 136, 131, 126, 120, 115, 109, 103,
        97, 92, 86, 80, 74, 68, 62, 56, 49, 43, 37, 31, 25, 18, 12, 6,
        0, -6, -12, -18, -25, -31, -37, -43, -49, -56, -62, -68, -74, -80, -86, -92,
        -97, -103, -109, -115, -120, -126, -131, -136, -142, -147, -152, -157, -162, -167, -171, -176,
        -181, -185, -189, -193, -197, -201, -205, -209, -212, -216, -219, -222, -225, -228, -231, -234,
        -236, -238, -241, -243, -244, -246, -248, -249, -251, -252, -253, -254, -254, -255, -255, -255,
        -256, -255, -255, -255, -254, -254, -253, -252, -251, -249, -248, -246, -244, -243, -241, -238,
        -236, -234, -231, -228, -225, -222, -219, -216, -212, -209, -205, -201, -197, -193, -189, -185,
        -181, -176, -171, -167, -162, -157, -152, -147, -142, -136, -131, -126, -120, -115, -109, -103,
        -97, -92, -86, -80, -74, -68, -62, -56, -49, -43, -37, -31, -25, -18, -12, -6
    };
    /**
     * 256 entries in which the first 64 rise from 0 to 10880 and index 32 holds 256 (1.0). Index
     * 64 holds 0 where the series would diverge, and the whole pattern repeats every 128 entries.
     * atan reads only the first 64.
     */
    private static int[] tanTable = {
        0, 6, 12, 18, 25, 31, 37, 43, 49, 57, 64, 70, 77, 84, 91, 98,
        105, 112, 120, 129, 136, 145, 153, 161, 171, 180, 189, 199, 210, 221, 231, 243,
        256, 269, 282, 295, 311, 327, 345, 363, 382, 406, 427, 451, 480, 507, 542, 581,
        622, 662, 717, 777, 844, 926, 1024, 1138, 1311, 1500, 1750, 2097, 2600, 3626, 5440, 10880,
        0, -10880, -5440, -3626, -2600, -2097, -1750, -1500, -1311, -1138, -1024, -926, -844, -777, -717, -662,
        -622, -581, -542, -507, -480, -451, -427, -406, -382, -363, -345, -327, -311, -295, -282, -269,
        -256, -243, -231, -221, -210, -199, -189, -180, -171, -161, -153, -145, -136, -129, -120, -112,
        -105, -98, -91, -84, -77, -70, -64, -57, -49, -43, -37, -31, -25, -18, -12, -6,
        0, 6, 12, 18, 25, 31, 37, 43, 49, 57, 64, 70, 77, 84, 91, 98,
        105, 112, 120, 129, 136, 145, 153, 161, 171, 180, 189, 199, 210, 221, 231, 243,
        256, 269, 282, 295, 311, 327, 345, 363, 382, 406, 427, 451, 480, 507, 542, 581,
        622, 662, 717, 777, 844, 926, 1024, 1138, 1311, 1500, 1750, 2097, 2600, 3626, 5440, 10880,
        0, -10880, -5440, -3626, -2600, -2097, -1750, -1500, -1311, -1138, -1024, -926, -844, -777, -717, -662,
        -622, -581, -542, -507, -480, -451, -427, -406, -382, -363, -345, -327, -311, -295, -282, -269,
        -256, -243, -231, -221, -210, -199, -189, -180, -171, -161, -153, -145, -136, -129, -120, -112,
        -105, -98, -91, -84, -77, -70, -64, -57, -49, -43, -37, -31, -25, -18, -12, -6
    };
    /**
     * Built on the first loadPngWithPalette call and reused by every later call, because it is
     * static.
     */
    private static int[] crcTable;
    
    public MoreGames moreGames;
    public int width;
    public int height;
    /**
     * Difference between the current and previous advanceTime arguments. It is 0 on the first
     * frame, because lastTime is then set to the current time.
     */
    public long frameTime;
    public SaveRecord settings;
    public ScoreTable progress;
    public boolean needsRedraw;
    public Random random;
    
    private boolean running;
    public boolean usRegion;
    
    private static GameCanvas canvas;
    
    /**
     * Current application state. Code here acts on 1, 2, 3, 4 and 5, and setState changes it.
     */
    private int state;
    /**
     * Holds the sound manager plus loopingId and oneShotId, the ids last played in each slot; -1
     * means the slot is empty.
     */
    private ImageHolder sound;
    /**
     * Static so the static key queries can read it. It is set by a fire key press and cleared by
     * consumeKeyDown, onPause or a processed release.
     */
    private static boolean fireHeld = false;
    /**
     * Set on fire key release and consumed at the end of advanceTime. This delays clearing
     * fireHeld until the frame's update has run.
     */
    private boolean fireReleased;
    public static ScreenManager gameManager;
    
    private GameEngine stage;
    /**
     * -1 means no frame has been timed yet.
     */
    public long lastTime;
    
    /**
     * Counts loading frames in states 4 and 5. drawLoading uses it to animate the dots.
     */
    private int loadStep;

    /**
     * Static, so the font is loaded once and kept across GameApp instances.
     */
    private static BitmapFont font;
    private static int keyCount = 0;
    private static int lastKeyCount = 0;
    
    /**
     * Widens to long before shifting, so the 8-bit shift of any int numerator cannot overflow.
     * Example: fixedDiv(3, 2) = 768 / 2 = 384, which is 1.5.
     */
    public static int fixedDiv(int numerator, int denominator) {
        return (int) (((long) numerator << 8) / denominator);
    }
    
    public static int toFixed(int value) {
        return value << 8;
    }

    public static long toFixedLong(long value) {
        return value << 8;
    }

    /**
     * The arithmetic shift floors toward negative infinity. -1 gives -1, and 383 (about 1.5) gives
     * 1.
     */
    public static int toInt(int value) {
        return value >> 8;
    }

    public static long toIntLong(long value) {
        return value >> 8;
    }

    /**
     * Rounds half away from zero, since int division truncates toward zero. Example: 384 gives
     * (384 + 128) / 256 = 2, and -384 gives (-384 - 128) / 256 = -2.
     */
    public static int roundFixed(int value) {
        return (value + (value >= 0 ? fixedOne / 2 : -fixedOne / 2)) / fixedOne;
    }

    /**
     * The product is taken in long and then shifted back to 8.8. Example: 384 (1.5) times 512
     * (2.0) gives 196608 >> 8 = 768 (3.0).
     */
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    public static long fixedMulLong(long a, long b) {
        return a * b >> 8;
    }

    /**
     * Same computation as fixedDiv: a / b in 8.8, with a widened before the shift.
     */
    public static int fixedDivide(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    /**
     * Returns a / b in 8.8 as a long.
     */
    public static long fixedDivLong(int a, long b) {
        return (a << 8) / b;
    }

    /**
     * Masking with 255 wraps any angle, negatives included. Example: -64 gives index 192, so the
     * result is -256.
     */
    public static int sin(int angle) {
        return sinTable[angle & 255];
    }
    
    /**
     * Uses cos(a) = sin(64 - a). The byte cast and the mask in sin keep the index in 0..255.
     * Example: angle 0 gives sin(64) = 256, and angle 128 gives byte -64, which is index 192, so
     * -256.
     */
    public static int cos(int angle) {
        return sin((byte) (64 - angle));
    }

    /**
     * Narrows sqrtLong's 8.8 result to int.
     */
    public static int sqrt(int value) {
        return (int) sqrtLong(value);
    }

    /**
     * Treats value as a whole number and returns its square root in 8.8 by running eight Newton
     * steps from (value + 1) / 2. Each step averages the guess with value / guess. Example: value
     * 4 starts at 640, then goes 524 and 512, and holds at 512, which is 2.0.
     */
    public static long sqrtLong(long value) {
        long result = (value << 8) + 256L >> 1;

        for (int i = 0; i < 8; i++) {
            // fixedDivide(value << 8, result) shifts value by 16 in total and divides by an 8.8
            // guess, which gives value / guess in 8.8. The sum is shifted because + binds tighter
            // than >>.
            result = result + fixedDivide((int) (value << 8), (int) result) >> 1;
        }

        return result;
    }

    /**
     * The angle, in 256 steps a turn, whose tangent in tanTable is nearest to value (8.8 fixed).
     * Only the first 64 entries are searched. They rise from 0 to 10880, so the difference shrinks
     * until the nearest entry, and the loop stops at the first rise. Ties keep the lower index and
     * the sign is dropped, so the result is always 0..63. Anything above 10880 gives 63.
     */
    public static byte atan(int value) {
        byte closest = 0;
        int minDiff = Integer.MAX_VALUE;
        int input = Math.abs(value);
        int i;

        for (i = 0; i < 64; i++) {
            int diff = Math.abs(input - tanTable[i]);

            if (diff < minDiff) {
                minDiff = diff;
                closest = (byte) i;
            } else {
                break;
            }
        }

        return closest;
    }

    /**
     * Reads a little-endian base-128 integer: each byte gives its low 7 bits, and a set high bit
     * means another byte follows. Example: bytes 0xAC 0x02 give 44 | (2 << 7) = 300. Any
     * exception, including end of stream, returns -1.
     */
    public static int readVarInt(DataInputStream stream) {
        int result = 0;
        int shift = 0;
        int byteVal;

        try {
            while (((byteVal = stream.readByte()) & 0x80) != 0) {
                result |= (byteVal & 0x7F) << shift;
                shift += 7;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // The final byte has its high bit clear, so the signed byteVal is 0..127 and adds no sign
        // bits.
        return result | (byteVal << shift);
    }
    
    /**
     * Narrows the current clip to its intersection with the rectangle. Example: clip 0,0,100,100
     * and rectangle 20,-10,50,50 give x2 = 70 and y2 = 40. The left edge becomes 20, the top stays
     * 0 because -10 lies outside, the right edge becomes 70 and the bottom 40, so the new clip is
     * 20,0,50,40.
     */
    public static void clipRect(GraphicsWrapper g, int x, int y, int width, int height) {
        int x2 = x + width;
        int y2 = y + height;
        int[] bounds = new int[] {
            g.getClipX(),
            g.getClipY(),
            0,
            0
        };

        bounds[2] = bounds[0] + g.getClipWidth();
        bounds[3] = bounds[1] + g.getClipHeight();

        // No overlap sets an empty clip, so later drawing is discarded.
        if (x >= bounds[2] || y >= bounds[3] || x2 <= bounds[0] || y2 <= bounds[1]) {
            g.setClip(0, 0, 0, 0);
            return;
        }

        // Each edge of the rectangle replaces the clip edge only when it lies within the current
        // clip bounds.
        if (x >= bounds[0] && x <= bounds[2]) {
            bounds[0] = x;
        }

        if (y >= bounds[1] && y <= bounds[3]) {
            bounds[1] = y;
        }

        if (x2 <= bounds[2] && x2 >= bounds[0]) {
            bounds[2] = x2;
        }

        if (y2 <= bounds[3] && y2 >= bounds[1]) {
            bounds[3] = y2;
        }

        g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }
    
    /**
     * Linear search by exact string match, returning the first matching position or -1.
     */
    public static int indexOf(String name) {
        for (int i = 0; i < Assets.assetNames.length; i++) {
            if (name.compareTo(Assets.assetNames[i]) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The chunk holds palettes back to back, each a count byte (0 means 256) followed by that many
     * RGB triplets. Palettes before paletteIndex are skipped. On an exception before the array is
     * created it returns null.
     */
    private static int[] loadPalette(int chunkIndex, int paletteIndex) {
        int[] palette = null;
        
        try {
            ResourceStream reader = new ResourceStream(chunkIndex);
            DataInputStream dis = new DataInputStream(reader);
            
            for (int i = 0; i < paletteIndex; i++) {
                int colors = dis.readUnsignedByte();
                if (colors == 0) {
                    colors = 256;
                }
                dis.skipBytes(colors * 3);
            }
            
            int count = dis.readUnsignedByte();
            if (count == 0) {
                count = 256;
            }
            
            palette = new int[count];
            
            for (int i = 0; i < count; i++) {
                int r = dis.readUnsignedByte();
                int g = dis.readUnsignedByte();
                int b = dis.readUnsignedByte();
                // Packs each color as 0xRRGGBB.
                palette[i] = (r << 16) | (g << 8) | b;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return palette;
    }

    /**
     * Loads palette paletteIndex from chunk 4 and writes its colors over the PLTE entries of the
     * PNG in chunk chunkId. It then rewrites that chunk's CRC so the decoder accepts the changed
     * bytes and builds the image.
     */
    public static ImageWrapper loadPngWithPalette(int chunkId, int dummy, int paletteIndex) {
        int[] palette = loadPalette(4, paletteIndex);
        byte[] data = ResourceStream.readAll(chunkId);
        int offset = 0;

        // Locate the PLTE chunk; its length field precedes the type tag
        for (int i = 0; i < data.length - 4; i++) {
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                // The 4-byte length field sits just before the type tag, so the chunk starts 4
                // bytes earlier.
                offset = i - 4;
                break;
            }
        }

        // The length is big-endian. The first byte is not masked, which matches the signed 32-bit
        // length.
        int chunkLength = (data[offset] << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + (data[offset + 3] & 255);
        // The color data starts after the 4-byte length and the 4-byte type.
        int paletteStart = offset + 8;
        int crcOffset = paletteStart + chunkLength;
        // Writes only as many entries as both the chunk and the palette hold. Example: a chunk
        // length of 48 holds 16 entries, so a 20-color palette writes its first 16.
        int count = Math.min(chunkLength / 3, palette.length);

        for (int i = 0; i < count; i++) {
            int pos = paletteStart + i * 3;
            int color = palette[i];
            data[pos++] = (byte) (color >> 16);
            data[pos++] = (byte) (color >> 8);
            data[pos] = (byte) color;
        }

        // The CRC covers the chunk type and the chunk data
        int len = chunkLength + 4;
        int index = paletteStart - 4;
        // The CRC register starts with all bits set.
        int crc = -1;

        // The table entries come from the reflected CRC-32 polynomial that PNG chunk CRCs use, one
        // entry per byte value.
        if (crcTable == null) {
            int temp;
            crcTable = new int[256];

            for (int i = 0; i < 256; i++) {
                temp = i;

                for (int j = 8; j > 0; j--) {
                    if ((temp & 1) == 1) {
                        temp = temp >>> 1 ^ -306674912;
                    } else {
                        temp >>>= 1;
                    }
                }

                crcTable[i] = temp;
            }
        }

        while (len-- != 0) {
            // Table-driven CRC step: the low byte of crc XOR the data byte selects an entry, which
            // is combined with crc shifted right by 8.
            crc = crcTable[(crc ^ data[index++]) & 255] ^ crc >>> 8;
        }

        // The final CRC is inverted and stored big-endian right after the chunk data.
        crc = ~crc;
        data[crcOffset + 0] = (byte) (crc >> 24);
        data[crcOffset + 1] = (byte) (crc >> 16);
        data[crcOffset + 2] = (byte) (crc >> 8);
        data[crcOffset + 3] = (byte) crc;

        return ResourceManager.createImage(data, 0, data.length);
    }
    
    /**
     * Sets up only what needs the canvas: size, screen manager and sound. update() must run before
     * the settings-based methods, since settings and font are created there.
     */
    public GameApp(GameCanvas canvas) {
        System.gc();
        System.out.println(new StringBuffer().append("INITIAL MEMORY : ")
                .append(Runtime.getRuntime().freeMemory()).toString());
        
        // Kept static so onPause can give the canvas to the InfoCanvas.
        GameApp.canvas = canvas;
        width = canvas.getWidth();
        height = canvas.getHeight();
        
        gameManager = new ScreenManager(this, width, height);
        gameManager.loadFieldDefs();
        
        sound = new ImageHolder(this);
        sound.manager.setEnabled(true);
        sound.manager.setVolume(100);
        
        running = true;
        usRegion = false;
        
        // Only the exact property value "true" enables usRegion.
        String usRegionProp = SDKMIDlet.getProperty("US_Region");
        if (usRegionProp != null && usRegionProp.equals("true")) {
            usRegion = true;
        }
        
        System.out.println(new StringBuffer().append("US Region : ")
                .append(usRegion).toString());
        
        lastTime = -1L;
        random = new Random();
        needsRedraw = false;
    }

    /**
     * Performs start-up loading in order: header, field definitions, pack 1, settings and font. It
     * then enters state 1.
     */
    public final void update() {
        byte[] hdr = new byte[1024];
        
        try {
            // A single read of at most 1024 bytes fills the header buffer.
            InputStream is = getClass().getResourceAsStream("/hdr");
            is.read(hdr);
            is.close();
        } catch (IOException e) {
            System.out.println("Error in reading header");
        }
        
        ResourceManager.loadHeader(hdr);
        gameManager.loadFieldDefs();
        ResourceManager.loadPack(1);
        ResourceManager.getString(235, null);
        
        settings = new SaveRecord(this);
        // On first run, default settings are saved with vibrationOn true.
        if (!settings.load()) {
            settings.vibrationOn = true;
            settings.save();
        }
        
        // The font is loaded only once, since the field is static. A load failure is printed and
        // the FontBridge renderer is then left unset.
        if (font == null) {
            font = new BitmapFont();
            font.setLineSpacing(3);
            
            try {
                InputStream is = getClass().getResourceAsStream("/font.dat");
                font.load(is);
                is.close();
                font.setNewlineChar('|');
                font.resetColor(16777215);
                FontBridge.setRenderer(font);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        setState(1);
    }

    /**
     * Runs cleanup for the state being left, then setup for the new one.
     */
    public final void setState(int newState) {
        // Re-entering state 2 only replays sound 432. Every other repeated state does nothing.
        if (state == newState) {
            if (newState == 2) {
                playSound(432);
            }
            return;
        }
        
        // Leaving state 3 stops all sound and clears both slot ids.
        switch (state) {
            case 3:
                stopSoundsAndForget();
                break;
        }
        
        switch (newState) {
            case 1:
                // A language of -1 means none is saved yet. A negative result from getLanguage
                // carries a suggestion as -1 - lang, so -3 selects language 2 and shows the
                // "language" screen. A non-negative result is saved and goes to "frontend".
                if (settings.language == -1) {
                    int lang = ResourceManager.getLanguage(-1);
                    System.out.println(new StringBuffer().append("InitialLanguage: ").append(lang).toString());
                    
                    if (lang < 0) {
                        ResourceManager.setLanguage(-1 - lang);
                        gameManager.requestScreen("language");
                    } else {
                        ResourceManager.setLanguage(lang);
                        settings.language = lang;
                        settings.save();
                        gameManager.requestScreen("frontend");
                    }
                } else {
                    ResourceManager.setLanguage(settings.language);
                    gameManager.requestScreen("soundprompt");
                }
                break;
            case 2:
                // Drops the engine so it can be collected before the menu runs.
                stage = null;
                System.gc();
                playSound(432);
                break;
            case 5:
                stopSoundsAndForget();
                break;
        }
        
        // Assigned last, so the switch above still sees the state being left.
        state = newState;
    }

    /**
     * Each frame updates the screen manager first, then does state-specific work. Exceptions are
     * printed so one bad frame does not stop the loop.
     */
    public final void advanceTime(long currentTime) {
        try {
            if (!running) {
                return;
            }
            
            System.currentTimeMillis();
            
            // The first frame after construction takes currentTime as lastTime, which makes
            // frameTime 0.
            if (lastTime == -1L || !running) {
                lastTime = currentTime;
            }
            
            frameTime = currentTime - lastTime;
            lastTime = currentTime;
            
            gameManager.update(currentTime);
            
            switch (state) {
                case 3:
                    stage.update(currentTime);
                    break;
                case 4:
                    if (gameManager.currentScreen.allFinished) {
                        // Once the screen is idle, one loading step runs per frame. loadStep 0
                        // only advances. Steps 1 to 4 create the score table, prepare 435 on the
                        // sound handle, load hub maps, then load pack 2 and open the main menu.
                        // Between steps, draw() animates the loading dots.
                        switch (loadStep) {
                            case 1:
                                progress = new ScoreTable(this);
                                if (!progress.load()) {
                                    progress.reset();
                                    progress.clearScores();
                                    progress.save();
                                }
                                break;
                            case 2:
                                new Text();
                                new Text();
                                new Text(512, 0);
                                sound.manager.setDataSource(sound.app);
                                sound.manager.prepare(435);
                                break;
                            case 3:
                                gameManager.loadHubMaps();
                                break;
                            case 4:
                                if (!ResourceManager.isPackLoaded(2)) {
                                    ResourceManager.loadPack(2);
                                }
                                moreGames = new EmptyView(this, width, height);
                                Object[] fonts = new Object[] {
                                    null,
                                    ((CachedImage) gameManager.imageCache.get("fnt_sml")).font.getValue(),
                                    null,
                                    null,
                                    null
                                };
                                fonts[2] = fonts[1];
                                fonts[3] = fonts[1];
                                fonts[4] = fonts[1];
                                fonts[0] = fonts[1];
                                moreGames.setItemFonts(fonts);
                                moreGames.load(loadResourceBytes("/moregames"));
                                
                                if (moreGames.isAvailable()) {
                                    moreGames.setMenuName("mnu");
                                }
                                
                                gameManager.goToMainMenu();
                                break;
                        }
                        // Each frame that runs a step advances loadStep. After step 4 no case
                        // matches, so later frames only count up.
                        loadStep++;
                    }
                    break;
                case 5:
                    if (gameManager.currentScreen.allFinished) {
                        // In state 5, stage.loadStage() is called once per frame whenever the
                        // screen is idle.
                        stage.loadStage();
                        loadStep++;
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("Error in update:");
            e.printStackTrace();
        }
        
        // Runs after the frame's work, even if an exception occurred, so a fire press still counts
        // during the frame in which it was released.
        if (fireReleased) {
            fireReleased = false;
            fireHeld = false;
        }
    }

    public final void startGame() {
        if (state == 1) {
            // Disables the current screen's items so no input acts on them during loading.
            gameManager.currentScreen.disableAll();
            // Only acts from state 1. loadStep is reset after setState so the loading steps start
            // at 0.
            setState(4);
            loadStep = 0;
        }
    }

    /**
     * Enters state 5, where each idle frame calls stage.loadStage(). A stage must already exist,
     * for example from loadStage(int).
     */
    public final void openOptions() {
        // progress exists only after loading step 1 has run.
        progress.save();
        gameManager.currentScreen.disableAll();
        setState(5);
        loadStep = 0;
    }

    /**
     * stage must be set before this call, since playTip is called on it.
     */
    public final void restart() {
        setState(3);
        stage.playTip();
    }

    /**
     * Draws nothing until the screen manager is ready. The dots follow the text at its right edge.
     */
    public final void drawLoading() {
        if (!gameManager.isReady()) {
            return;
        }
        
        Text loadingText = ResourceManager.getString(89, null);
        // The right edge of the centered text. Example: width 240 and text width 100 give (240 +
        // 100) >> 1 = 170.
        int textWidth = width + FontBridge.measureText(loadingText) >> 1;
        int y = height * 4 / 5;
        
        FontBridge.drawText(loadingText, width >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
        
        String dots = " .";
        int i = 0;
        
        // Draws one to three dots, cycling with loadStep.
        while (i < loadStep % 3) {
            dots = new StringBuffer().append(dots).append(".").toString();
            i++;
        }
        
        FontBridge.drawText(new Text(dots), textWidth, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Clears the screen, draws the engine in state 3, then draws the screen manager on top, with
     * loading text where needed.
     */
    public final void draw(GraphicsWrapper g) {
        try {
            if (!running) {
                return;
            }
            
            System.currentTimeMillis();
            FontBridge.setCanvas(g);
            // Fills with whatever color the graphics context currently holds.
            g.fillRect(0, 0, width, height);
            
            switch (state) {
                case 3:
                    stage.render(g);
                    break;
            }
            
            gameManager.render(g);
            
            // While a screen switch is pending, only the loading text is drawn and loadingDrawn is set.
            // The per-state drawing below is skipped.
            if (gameManager.nextScreenName != null) {
                // State 1 shows no loading text during screen switches.
                if (state > 1) {
                    drawLoading();
                }
                gameManager.loadingDrawn = true;
                return;
            }
            
            switch (state) {
                case 4:
                case 5:
                    drawLoading();
                    break;
            }
        } catch (Exception e) {
            System.out.println("Error in render:");
            e.printStackTrace();
        }
    }

    /**
     * Clearing running stops update, draw and key handling until resume. State 1 returns before
     * sounds are stopped, and state 2 shows an InfoCanvas message instead.
     */
    public final void onPause() {
        running = false;
        fireHeld = false;
        
        if (state == 1) {
            return;
        }
        
        if (state == 2) {
            new InfoCanvas(Display.getDisplay(SDKMIDlet.instance), canvas, "\u6682\u505c\u4e2d\u3002", true);
            return;
        }
        
        // Only an engine whose state is 2 is paused.
        if (state == 3 && stage.state == 2) {
            stage.pauseGame();
        }
        
        stopAllSounds();
        if (gameManager.currentScreen != null) {
            gameManager.currentScreen.onAppPause();
        }
    }

    /**
     * When state 3 has an engine in state 6 and no "pause" or "helpabout" screen shows, the pause
     * screen is requested with sound stopped. This branch runs even when running is already set.
     */
    public final void onResume() {
        if (state == 3 && stage.state == 6 && 
            gameManager.currentScreen != null && 
            !gameManager.currentScreen.name.equals("pause") && 
            !gameManager.currentScreen.name.equals("helpabout")) {
            gameManager.requestScreen("pause");
            stopAllSounds();
            running = true;
            return;
        }
        
        if (running) {
            return;
        }
        
        running = true;
        if (state == 1) {
            return;
        }
        
        // Music restarts only if the current screen allows closing and state is not 5. The cast
        // assumes the current screen is a SoftKeyScreen.
        if (gameManager.currentScreen != null && 
            ((SoftKeyScreen) gameManager.currentScreen).canClose() && 
            state != 5) {
            resumeMusic();
        }
    }

    /**
     * Also clears the slot ids, so a later resumeMusic has nothing to restart.
     */
    public final void onExit() {
        stopSoundsAndForget();
        running = false;
    }

    /**
     * Key codes 64, 524288 and 262144 are dropped unless SoftKeyScreen.rightKeyActive is set.
     */
    public final void onKeyDown(int keyCode, long time) {
        if (!SoftKeyScreen.rightKeyActive && 
            (keyCode == 64 || keyCode == 524288 || keyCode == 262144)) {
            return;
        }
        
        // Fire is recorded before the running check, so a press while paused still sets fireHeld.
        if (keyCode == 16 || keyCode == 4096) {
            fireHeld = true;
        }
        
        try {
            if (!running) {
                return;
            }
            
            // State 1 drops key 524288, and state 5 drops every key. Other keys are mapped and
            // sent as event type 0.
            switch (state) {
                case 1:
                    if (keyCode == 524288) {
                        return;
                    }
                    break;
                case 5:
                    return;
            }
            
            int mappedKey = ScreenManager.mapKeyCode(keyCode);
            gameManager.handleKey(new KeyEvent(mappedKey, 0));
        } catch (Exception e) {
            System.out.println("error in appKeyPressed");
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onKeyDown with event type 1. States 4 and 5 drop releases.
     */
    public final void onKeyUp(int keyCode, long time) {
        if (!SoftKeyScreen.rightKeyActive && 
            (keyCode == 64 || keyCode == 524288 || keyCode == 262144)) {
            return;
        }
        
        if (keyCode == 16 || keyCode == 4096) {
            fireReleased = true;
        }
        
        try {
            if (!running) {
                return;
            }
            
            switch (state) {
                case 1:
                    if (keyCode == 524288) {
                        return;
                    }
                    break;
                case 3:
                    // The engine gets the raw code, then the release also goes on to the screen
                    // manager.
                    stage.onKey(keyCode, time);
                    break;
                case 4:
                case 5:
                    return;
            }
            
            int mappedKey = ScreenManager.mapKeyCode(keyCode);
            gameManager.handleKey(new KeyEvent(mappedKey, 1));
        } catch (Exception e) {
            System.out.println("error in appKeyReleased");
            e.printStackTrace();
        }
    }
    
    /**
     * Pointer events use type 0 for down, 1 for drag and 2 for up.
     */
    public final void onPointerDown(int x, int y, long time) {
        gameManager.handleTouch(new PointerEvent(x, y, 0, time));
    }

    public final void onPointerUp(int x, int y, long time) {
        gameManager.handleTouch(new PointerEvent(x, y, 2, time));
    }

    public final void onPointerDrag(int x, int y, long time) {
        gameManager.handleTouch(new PointerEvent(x, y, 1, time));
    }

    /**
     * Clearing the field before System.gc lets the old engine be collected before the new one is
     * allocated.
     */
    public final void loadStage(int stageId) {
        stage = null;
        System.gc();
        stage = GameEngine.createEngine(stageId, this);
    }

    public final void reloadMoreGames() {
        // The more-games screen reloads the menu's entries before it shows the menu.
        moreGames.load(loadResourceBytes("/moregames"));
    }

    public final void playSound(int soundId) {
        if (settings.soundOn) {
            // Ids 429 to 434 loop and take the looping slot. Any other id plays once in the
            // one-shot slot. Each slot stops its previous id first. Nothing plays unless
            // settings.soundOn is set.
            if (soundId == 429 || soundId == 430 || soundId == 431 || 
                soundId == 432 || soundId == 433 || soundId == 434) {
                sound.manager.stop(sound.loopingId);
                sound.manager.setLoopCount(-1);
                sound.manager.play(soundId);
                sound.loopingId = soundId;
            } else {
                sound.manager.stop(sound.oneShotId);
                sound.manager.setLoopCount(1);
                sound.manager.play(soundId);
                sound.oneShotId = soundId;
            }
        }
    }

    /**
     * Stops sound 432 and clears whichever slot held it, so resumeMusic will not restart it.
     */
    public final void stopMenuMusic(int soundId) {
        sound.manager.stop(432);
        sound.loopingId = sound.loopingId == 432 ? -1 : sound.loopingId;
        sound.oneShotId = sound.oneShotId == 432 ? -1 : sound.oneShotId;
    }

    /**
     * Unlike stopAllSounds, this clears both ids, so nothing resumes later.
     */
    private void stopSoundsAndForget() {
        sound.manager.stopAll();
        sound.oneShotId = -1;
        sound.loopingId = -1;
    }

    /**
     * Keeps loopingId, so resumeMusic can restart the loop.
     */
    public final void stopAllSounds() {
        sound.manager.stopAll();
    }

    /**
     * Fetches the SoundManager instance again before replaying the saved looping id.
     */
    public final void resumeMusic() {
        if (settings.soundOn) {
            sound.manager = SoundManager.getInstance();
            
            if (sound.loopingId != -1) {
                sound.manager.setLoopCount(-1);
                sound.manager.play(sound.loopingId);
            }
        }
    }

    public final void vibrate(int duration) {
        if (settings.vibrationOn) {
            // Vibrates for 100 only when settings.vibrationOn is set.
            sound.manager.vibrate(100);
        }
    }
    
    /**
     * Moves this frame's keyCount to lastKeyCount and starts the next count at 0.
     */
    public static void commitKeyCount(int keys) {
        lastKeyCount = keyCount;
        keyCount = 0;
    }

    /**
     * Masks that include bit 0x10 report true when GameCanvas shows a press or fireHeld is set.
     * Other masks use GameCanvas.isHeld.
     */
    public static boolean isKeyDown(int keyMask) {
        if ((keyMask & 0x10) > 0) {
            if (GameCanvas.wasPressed(keyMask) || fireHeld) {
                return true;
            }
            return false;
        }
        return GameCanvas.isHeld(keyMask);
    }

    /**
     * For masks with bit 0x10, this clears fireHeld, so the held flag is reported once. Other
     * masks report GameCanvas.wasPressed only.
     */
    public static boolean consumeKeyDown(int keyMask) {
        if ((keyMask & 0x10) > 0) {
            boolean wasHeld = fireHeld;
            fireHeld = false;
            if (GameCanvas.wasPressed(keyMask) || wasHeld) {
                return true;
            }
            return false;
        }
        return GameCanvas.wasPressed(keyMask);
    }

    public final int getLoadStep() {
        return loadStep;
    }

    public final int getState() {
        return state;
    }

    public final GameEngine getStage() {
        return stage;
    }

    /**
     * Reads as many bytes as the stream reports available, in one read. It returns null on any
     * exception.
     */
    public final byte[] loadChunk(int chunkId) {
        try {
            ResourceStream reader = new ResourceStream(chunkId);
            byte[] data = new byte[reader.available()];
            reader.read(data);
            reader.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One read of at most 10000 bytes, trimmed to the count read. A missing resource, an empty
     * stream or an IOException returns null.
     */
    private byte[] loadResourceBytes(String path) {
        byte[] buffer = new byte[10000];
        byte[] result = null;
        InputStream is = null;
        
        try {
            is = getClass().getResourceAsStream(path);
            if (is != null) {
                int bytesRead = is.read(buffer);
                if (bytesRead != -1) {
                    result = new byte[bytesRead];
                    System.arraycopy(buffer, 0, result, 0, bytesRead);
                }
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }

}
