/*
 * Holds the static state and helper routines of a game MIDlet: resource loading, a settings
 * record, sprite and layout caches, text pages, fixed-point drawing and a weighted random roll.
 * Sprites load lazily: ensureSprite calls loadSprite, which reads a sheet through openResource and
 * stores every frame with addImage in the parallel image tables gridA to gridD and imagePixels.
 * Layouts load through getSpriteSlot and loadLayout, and drawPalettedSprite composes their parts
 * from those sprite frames into pixelBuffer2 before drawing. Text pages need loadTextPage before
 * drawTextPage or the scroll helpers, which read the lines, font slot and heights it sets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class __ extends MIDlet {
    private static int[] imageData = new int[66];
    private static Image[] images = new Image[22];

    private static int[] fontData = new int[8];

    private static final Font[] fonts = new Font[2];
    private static String[] labels2 = null;
    private static final byte[] packedData;
    private static final int[] layerIds;

    private static final byte[][] blockTable;

    public static final int[] colorTable;
    private static final int[] menuIds;
    public static volatile byte[] currentSideUnit;
    public static final int[] bounds;
    private static final int[] showPitMenu;
    private static final int[] fieldSizes;
    private static int[] debugValues;
    public static int frameCount;

    public static Random random;
    public static byte checksum;
    private static final boolean flags[];
    private static int clipStep;
    private static long lastTime;
    public static int score2;
    public static int[] colors2;
    public static int speeds[];
    public static int ticks[];
    public static int durations[];
    public static int patterns[][];
    public static Random altRandom;
    public static int[] lastIndex;
    public static int[] currentIndex;
    public static int[] tickTick;
    public static int bonus;
    public static int currentSide;
    public static Car sprites[];
    private static byte bufferA2[];
    public static final String menuLabels[];
    public static int settingLevel;
    public static boolean soundOn2;
    public static boolean growCapacity;
    public static String playerName;
    /**
     * Per layout slot, index slot holds width, slot+1 height and slot+2 frame count; a zero count
     * means the layout is not loaded.
     */
    private static final int advanceRace[];
    private static final byte altTables[][];
    private static final byte layoutRuns[][][];
    private static final byte helpTable[][];
    private static int pixelBuffer2[];

    public static int bonusCount;

    public static int addCommand;

    public static int cursorCol;

    public static String[] messageLines;

    public static int initMenu;

    public static int centerX;

    public static int centerY;

    private static int[] gridA;
    private static int[] gridB;
    private static int[] gridC;
    /**
     * Pixels per image slot are stored column by column, at index x * height + y, as addImage and
     * readImageData both write them.
     */
    private static byte[][] imagePixels;
    private static int[] gridD;

    /**
     * Index slot holds the first int of a sprite resource, and a non-zero value marks the sprite
     * as loaded; indexes 40+slot and 80+slot hold two header values from the sheet.
     */
    private static final int[] pointValues;
    private static final short[][] spriteFrames2;
    private static final int[][] animTable;
    public static final int[] colorTable2;
    public static int gameState;
    public static int[][] valueTables;
    public static int randomOutcome;
    public static boolean highlight;
    private static int[] highlightChances;
    private static int[] firstOutcomeChances;
    private static int[][] chanceTables;
    private static final int[] colors;
    public static int[] workValues;
    public static final int[] baseValues;
    public static final int[] minValues;
    public static final int[] maxValues;
    public static final int[] stepValues;
    public static final int[] offsetValues;
    public static final int[] limitValues;
    public static final int[] scaleValues;
    private static int clipX1;
    private static int clipY1;
    private static int clipX2;
    private static int clipY2;
    private static int[][] clipRegions;
    private static int messageSpeed;
    private static boolean messageOn;
    private static boolean messageShown;
    private static boolean messageQueued;
    private static boolean messageDone;


    /**
     * Fills, one screen line at a time, the area between two edges, stepping 16.16 fixed-point
     * positions by a constant per line. Nothing is drawn when both ends map to the same value from
     * spanOf, which also keeps the per-line divisions below from dividing by zero. The line range
     * is clamped to 0..240.
     */
    private static void fillTexturedQuad(int x1, int left1, int y1, int x2, int left2, int y2, int width, int texture) {
        int lStart = edgeAt(left1, y1);
        int rStart = edgeAt(left1 + width, y1) - 2;
        int lEnd = edgeAt(left2, y2);
        int rEnd = edgeAt(left2 + width, y2) - 2;
        int spanA = spanOf(x1, y1);
        int spanB;
        if ((spanB = spanOf(x2, y2)) != spanA) {
            int from = clampRange(minInt(spanA, spanB), 0, 240);
            int to = clampRange(maxInt(spanA, spanB), 0, 240);
            int mA = reciprocalFixed(y1 - bounds[2]);
            int mB = reciprocalFixed(y2 - bounds[2]);
            int posA = interpolate(spanB, spanA, mB, mA, from);
            int stepM = (mB - mA) / (spanB - spanA);
            int posL = interpolate(spanB, spanA, lEnd << 16, lStart << 16, from);
            int stepL = (lEnd - lStart << 16) / (spanB - spanA);
            int posR = interpolate(spanB, spanA, rEnd << 16, rStart << 16, from);
            int stepR = (rEnd - rStart << 16) / (spanB - spanA);
            // Floor division of y1 by the pattern duration, so negative y rows go down in step: y1
            // = -5 with duration 4 gives (-4)/4 - 1 = -2, the same as floor(-5/4). The result is
            // then wrapped into the pattern length.
            int texRow = wrapPosition(y1 >= 0 ? y1 / durations[texture] : (y1 + 1) / durations[texture] - 1, 0, patterns[texture].length);
            for (int line = from; line < to; ++line) {
                int shade = reciprocalFixed(posA);
                int color = shadeColor(patterns[texture][texRow], shade);
                posA += stepM;
                drawImageWrapper(line, posR >> 16, posL >> 16, color);
                posL += stepL;
                posR += stepR;
            }
        }
    }

    /**
     * Projects both endpoints at the same depth z, then fills using the projected start and the
     * projected difference as the last two sizes.
     */
    private static final void drawSegment(int x1, int x2, int y1, int y2, int z, int color) {
        int[] start = new int[2];
        int[] end = new int[2];
        projectPoint(start, new int[]{x1, y1, z});
        projectPoint(end, new int[]{x2, y2, z});
        drawImageWrapperAt(start[0], start[1], end[0] - start[0], end[1] - start[1], color);
    }


    /**
     * Hidden cars draw nothing. The sprite box is centred on offsetX plus the frame offset, and
     * runs from baseY up to baseY plus the scaled height.
     */
    private static void drawSprite(Car car, int frame) {
        if (!car.hidden) {
            int x = car.offsetX + frame;
            int y = car.baseY;
            int depth = car.depth;
            int frameIndex = car.getFrame();
            int spriteSlot = getSpriteSlot(car.spriteId);
            int width = getSpriteWidth(spriteSlot);
            int height = getSpriteHeight(spriteSlot);
            // Converts pixel sizes to 16.16 world units at 96 pixels per unit: a width of 48 gives
            // 32768, half a unit.
            int scaledW = width * 65536 / 96;
            int scaledH = height * 65536 / 96;
            int start[] = new int[2];
            projectPoint(start, new int[]{x - scaledW / 2, y + scaledH, depth});
            int end[] = new int[2];
            projectPoint(end, new int[]{x + scaledW / 2, y, depth});
            // Works on a copy, so clearing entry 9 below leaves the car's own paletteData
            // untouched between frames.
            byte[] pal = new byte[car.paletteData.length];
            System.arraycopy(car.paletteData, 0, pal, 0, car.paletteData.length);
            if ((car.attributes.flags & 4) == 0)
                pal[9] = -1;
            drawPalettedSprite(spriteSlot, frameIndex, start[0], start[1], end[0], end[1], car.getShade(), car != currentCar(), pal);
        }
    }

    private static void drawCenteredImage(int x, int y, int depth, int spriteId, int frame) {
        // Sprite ids here are offset by 22, so ensureSprite(22 + spriteId) returns spriteId itself
        // as the sheet slot.
        int frameIndex = getFrameIndex(ensureSprite(22 + spriteId), frame);
        int imageOffset = getImageOffset(frameIndex);
        int w = spriteWidthAt(spriteId);
        int h = spriteHeightAt(spriteId);
        int[] start = new int[2];
        projectPoint(start, new int[]{x - w / 2, y + h, depth});
        int[] end = new int[2];
        projectPoint(end, new int[]{x + w / 2, y, depth});
        // Uses the full 0..65536 texture range on both axes, so the whole frame is stretched over
        // the projected box.
        drawTexturedQuad(start[0], start[1], end[0], end[1], 0, 0, 65536, 65536, frameIndex, imageOffset);
    }

    private static void drawCenteredWrapper(int x, int y, int z, int w) {
        drawVLine(x, y, z, w);
    }

    private static void drawImageWrapper(int x, int y, int z, int w) {
        drawHLine(x, y, z, w);
    }

    private static void drawImageWrapperAt(int x, int y, int z, int w, int c) {
        fillRect(x, y, z, w, c);
    }

    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int count;
        // Copies in 256-byte chunks until read reports end of stream with -1.
        while ((count = stream.read(buffer, 0, 256)) > 0)
            byteStream.write(buffer, 0, count);
        return byteStream.toByteArray();
    }


    // The packed file starts with a 4-byte (offset, size) entry per resource.
    private static final byte[] readPackedResource(String name, int index) throws IOException {
        DataInputStream stream;
        (stream = new DataInputStream(menuLabels.getClass().getResourceAsStream(name))).skip(index << 2);
        int entryOffset = stream.readUnsignedShort();
        int entrySize = stream.readUnsignedShort();
        // The index*4 + 4 bytes already consumed are taken off the offset, which counts from the
        // file start: index 2 with offset 100 skips 100 - 8 - 4 = 88 more bytes.
        stream.skip(entryOffset - (index << 2) - 4);
        byte[] data = new byte[entrySize];
        stream.readFully(data);
        stream.close();
        return data;
    }

    private static InputStream openResource(int index) {
        String name;
        // Names containing the separator, character 58, refer to packed entries and are read fully
        // into memory; other names are streamed straight from the class resources.
        if ((name = menuLabels[index]).indexOf(58) != -1) {
            return new ByteArrayInputStream(loadResourceBytes(index));
        }
        return menuLabels.getClass().getResourceAsStream(name);
    }

    private static InputStream openStream(String name) {
        if (name.indexOf(58) != -1) {
            return new ByteArrayInputStream(loadBytes(name));
        }
        return menuLabels.getClass().getResourceAsStream(name);
    }

    private static byte[] loadResourceBytes(int index) {
        return loadBytes(menuLabels[index]);
    }

    // A name of the form "file:index" points to an entry inside a packed file.
    private static byte[] loadBytes(String name) {
        byte[] data;
        try {
            if (name.indexOf(58) != -1) {
                return readPackedResource(name.substring(0, name.indexOf(58)), Integer.parseInt(name.substring(name.indexOf(58) + 1)));
            }
            InputStream stream;
            data = readAllBytes(stream = openStream(name));
            stream.close();
        } catch (Exception ex) {
            // Any failure, including a bad index after the separator, yields null instead of an
            // exception.
            return null;
        }
        return data;
    }

    private static void drawSoftKeys(int slot, int keyCode) {
        // Key code 63 selects the built-in font setup; any other code builds a bitmap font from
        // resource 90 with the palette from resource 89.
        if (keyCode == 63) {
            initFont(slot, 64, 1, 8);
        } else {
            byte[] pal = loadResourceBytes(89);
            initBitmapFont(slot, 13, -1, 0, loadResourceBytes(90), pal);
        }
    }

    private static void toggleMute() {
        growCapacity = !growCapacity;
        refreshLayout(true);
    }

    private static void setScreen(int screen) {
        settingLevel = screen;
        // Each screen level has its own string set, starting at resource 91 for level 0.
        loadStrings(91 + screen);
    }

    private static void toggleSoundOn() {
        soundOn2 = !soundOn2;
    }

    private static void loadSettings() {
        // Defaults are set first, so a missing or unreadable record leaves them in effect.
        setScreen(0);
        growCapacity = false;
        soundOn2 = true;
        RecordStore store = null;
        try {
            // Opening with false never creates the store; a missing store throws and falls into
            // the catch.
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream stream;
            // Fields are read in the order saveSettings writes them: int level, boolean sound, UTF
            // name.
            setScreen((stream = new DataInputStream(new ByteArrayInputStream(record))).readInt());
            soundOn2 = stream.readBoolean();
            playerName = stream.readUTF();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception ex1) {
                return;
            }
        }
    }

    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).writeInt(settingLevel);
            stream.writeBoolean(soundOn2);
            stream.writeUTF(playerName);
            stream.close();
            byte[] data = bytes.toByteArray();
            // Record 1 is overwritten when a record exists; otherwise the first record added to a
            // new store receives id 1, which loadSettings reads.
            if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception ex1) {
                return;
            }
        }
    }

    /**
     * The header is four unsigned bytes: width, height, length of the sprite-id list, and frame
     * count. The sprite ids follow, then for each frame a part count byte and four bytes per part.
     */
    private static final void readLayoutHeader(int slot, DataInputStream stream) throws IOException {
        int[] advance = advanceRace;
        int firstByte = stream.readUnsignedByte();
        advance[0 + slot] = firstByte;
        int width = firstByte;
        int[] advance1 = advanceRace;
        int secondByte = stream.readUnsignedByte();
        advance1[1 + slot] = secondByte;
        int height = secondByte;
        int dataLength = stream.readUnsignedByte();
        int[] advance2 = advanceRace;
        int thirdByte = stream.readUnsignedByte();
        advance2[2 + slot] = thirdByte;
        int count = thirdByte;
        stream.readFully(helpTable[slot] = new byte[dataLength]);
        altTables[slot] = new byte[count];
        layoutRuns[slot] = new byte[count][];
        for (int row = 0; row < count; ++row) {
            byte len = altTables[slot][row] = stream.readByte();
            stream.readFully(layoutRuns[slot][row] = new byte[len << 2]);
        }
        // The shared compose buffer is reallocated on every layout load to this layout's width
        // times height.
        pixelBuffer2 = new int[width * height];
    }

    private static final void loadLayout(int slot, int resId) {
        try {
            DataInputStream stream = new DataInputStream(openResource(resId));
            readLayoutHeader(slot, stream);
            stream.close();
        } catch (Exception ex) {
        }
        // Preloads every sprite sheet the layout refers to; those ids are offset by 28. Read
        // errors above are ignored, so this runs on whatever the header read left in place.
        int len = helpTable[slot].length;
        while (--len >= 0) {
            ensureSprite(28 + helpTable[slot][len]);
        }
    }

    private static void freeLayout(int slot) {
        if (altTables[slot] != null) {
            int len = helpTable[slot].length;
            while (--len >= 0) {
                freeSprite(28 + helpTable[slot][len] - 22);
            }
        }
        // Clearing the frame count makes getSpriteSlot reload the layout on next use.
        advanceRace[2 + slot] = 0;
        altTables[slot] = null;
        layoutRuns[slot] = (byte[][]) null;
    }

    // Clears the first quarter, then copies it forward to clear the rest.
    private static final void clearPixelBuffer(int w, int h) {
        // For w * h = 100 this clears 0..24, copies them to 25..49, then copies 0..49 over 50..99.
        int count = w * h / 4;
        while (--count >= 0)
            pixelBuffer2[count] = 0;
        System.arraycopy(pixelBuffer2, 0, pixelBuffer2, w * h / 4, w * h / 4);
        // When w * h is not a multiple of four, the two quarters stop up to two pixels short of
        // the half, and the odd last pixel is copied with the second half.
        for (count = w * h / 4 * 2; count < (w * h + 1) / 2; count++)
            pixelBuffer2[count] = 0;
        System.arraycopy(pixelBuffer2, 0, pixelBuffer2, w * h / 2, w * h - w * h / 2);
    }

    /**
     * Builds the sprite in pixelBuffer2 column by column, with columns `height` pixels tall, then
     * draws it through a flat quad when transformed or as a bitmap otherwise. The flipped flag
     * picks mirrored texture coordinates or is passed to drawBitmap.
     */
    private static void drawPalettedSprite(int sprite, int frame, int x, int y, int u, int v, boolean flipped, boolean transformed, byte[] palette) {
        int partIdx;
        int width = getSpriteWidth(sprite);
        int height = getSpriteHeight(sprite);
        // The buffer must be emptied because pixel value 0 below is transparent and leaves earlier
        // contents in place.
        clearPixelBuffer(width, height);
        byte runCount;
        // Within a frame's run list each part is laid out as y offset, x offset, frame number,
        // palette key. Parts are handled from last to first, so earlier parts are drawn over later
        // ones.
        int runIdx = (runCount = altTables[sprite][frame]) << 2;
        byte[] runs = layoutRuns[sprite][frame];
        int runsLeft = runCount;
        // Each part takes 4 bytes and is read from the end of the run list.
        while (--runsLeft >= 0) {
            runIdx--;
            byte palIdx;
            if ((palIdx = palette[runs[runIdx]]) == -1) {
                // Skipped parts still move the index back over their remaining three bytes.
                runIdx -= 3;
                continue;
            }
            int spriteSlot = ensureSprite(28 + palIdx);
            runIdx--;
            byte frameNo = runs[runIdx];
            int imgSlot = getImageOffset(partIdx = getFrameIndex(spriteSlot, frameNo));
            int imgW = getImageWidth(partIdx);
            int imgH = getImageHeight(partIdx);
            runIdx--;
            // The part's position in the run list is moved by the frame's own stored origin.
            int px = runs[runIdx] - getFrameX(spriteSlot, frameNo);
            runIdx--;
            int py = runs[runIdx] - getFrameY(spriteSlot, frameNo);
            byte[] pixels = getImagePixels(partIdx);
            int[] pal = getPalette(imgSlot);
            int p = 0;
            // Both source and buffer are column-major; after each source column the destination
            // skips height - imgH pixels to the top of the next buffer column.
            int dst = py + px * height;
            int rows = imgW;
            while (--rows >= 0) {
                int cols = imgH;
                while (--cols >= 0) {
                    byte pixel;
                    if ((pixel = pixels[p]) != 0) {
                        // Forces full alpha onto the palette colour.
                        pixelBuffer2[dst] = 0xff000000 | pal[pixel & 255];
                    }
                    ++p;
                    ++dst;
                }
                dst += height - imgH;
            }
        }
        if (transformed) {
            if (flipped) {
                drawFlatQuad(x, y, u, v, 65536, 0, 0, 65536, pixelBuffer2, width, height);
                return;
            }
            drawFlatQuad(x, y, u, v, 0, 0, 65536, 65536, pixelBuffer2, width, height);
            return;
        }
        drawBitmap(x, y, pixelBuffer2, width, height, flipped);
    }

    private static int getSpriteWidth(int slot) {
        return advanceRace[0 + slot];
    }

    private static int getSpriteHeight(int slot) {
        return advanceRace[1 + slot];
    }

    private static int getSpriteSlot(int sprite) {
        // Layout resources start at id 62; the slot is the id minus 62, loaded the first time its
        // frame count is zero.
        int slot = sprite - 62;
        if (advanceRace[2 + slot] == 0) {
            loadLayout(slot, sprite);
        }
        return slot;
    }

    private static void unloadSlot(int sprite) {
        freeLayout(sprite - 62);
    }

    private static String getMenuLabel(int index) {
        // Builds all eleven strings (108..118) on each call and returns one, so index must be
        // 0..10.
        return (new String[]{getString(108), getString(109), getString(110), getString(111), getString(112), getString(113), getString(114), getString(115), getString(116),
                getString(117), getString(118)})[index];
    }

    /**
     * Word-wraps text to the given pixel width with the font from ensureFont(63), stores the
     * lines, and sets the visible height to the smaller of the requested height and the total text
     * height. It resets the scroll position to 0 and stores the alignment mode.
     */
    private static void loadTextPage(String text, int width, int height, int mode) {
        addCommand = width;
        bonusCount = ensureFont(63);
        messageLines = splitString(wrapText(text, bonusCount, width), '\n');
        cursorCol = minInt(height, centerY = countTextLines());
        initMenu = 0;
        centerX = mode;
    }

    /**
     * Returns total height in pixels, not a line count: each non-null line adds one font height.
     */
    private static final int countTextLines() {
        int lines = 0;
        for (int line = 0; line < messageLines.length; ++line) {
            if (messageLines[line] != null) {
                lines += getFontHeight(bonusCount);
            }
        }
        return lines;
    }

    private static void drawTextPage(Graphics graphics, int x, int y, boolean clip, int color) {
        if (clip) {
            graphics.setClip(x, y, addCommand, cursorCol);
        }
        int lineHeight = getFontHeight(bonusCount);
        int firstLine = initMenu >> 16;
        // Two extra lines cover rows only partly visible at the top and bottom.
        int lastLine = minInt(messageLines.length, 2 + firstLine + cursorCol / lineHeight);
        int baseY = y - (initMenu - firstLine * 65536) * lineHeight / 65536;
        prepareClip();
        for (int line = firstLine; line < lastLine; ++line) {
            String text;
            if ((text = messageLines[line]) != null) {
                // Mode 4 anchors text at TOP|LEFT (20); any other mode centres each line in the
                // page width with TOP|HCENTER (17).
                if (centerX == 4) {
                    drawString(bonusCount, graphics, text, x, baseY, 20, color);
                } else {
                    drawString(bonusCount, graphics, text, x + addCommand / 2, baseY, 17, color);
                }
                baseY += lineHeight;
            }
        }
        if (clip) {
            // Restores a full 240 by 320 clip rather than the caller's previous clip.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static int getScrollRangeY() {
        // Total text height in 16.16 lines; subtracting getViewHeightScaled gives the largest
        // useful scroll position.
        return centerY * 65536 / getFontHeight(bonusCount);
    }

    private static int getViewHeightScaled() {
        return cursorCol * 65536 / getFontHeight(bonusCount);
    }

    private static void setScrollPos(int pos) {
        initMenu = pos;
    }

    private static void readImageData(int slot, DataInputStream stream, int flags) throws IOException {
        // A leading int is read past. The palette handle is stored plus one, so 0 in gridD means
        // no palette.
        stream.readInt();
        gridB[slot] = stream.readUnsignedShort();
        gridC[slot] = stream.readUnsignedShort();
        imagePixels[slot] = new byte[gridB[slot] * gridC[slot]];
        gridD[slot] = readSize((InputStream) stream) + 1;
        // Row-major source data is stored column by column.
        if ((flags & 0x10000) != 0) {
            for (int col = 0; col < gridC[slot]; ++col)
                for (int row = 0; row < gridB[slot]; ++row)
                    imagePixels[slot][row * gridC[slot] + col] = stream.readByte();
        } else {
            stream.readFully(imagePixels[slot]);
        }
    }

    private static void loadImage(int slot, int resId, int flags) {
        try {
            // Image resources start at index 3. Pixel data is read only when flag bit 1 is set,
            // and the flags are stored afterwards, so flags of 0 leave the slot free.
            DataInputStream stream = new DataInputStream(openResource(3 + resId));

            if ((flags & 0x1) != 0) {
                readImageData(slot, stream, flags);
            }
            gridA[slot] = flags;
            stream.close();
        } catch (Exception ex) {
            return;
        }
    }

    // Returns a free slot from index 6 on, doubling the tables when all are taken.
    private static final int allocImageSlot() {
        // Slots 0..5 are never returned here. With a full table of 16 entries, all five tables
        // grow to 32 and slot 16, the first new one, is returned.
        int idx;
        for (idx = 6; idx < gridA.length && gridA[idx] != 0; ++idx)
            ;
        if (idx < gridA.length)
            return idx;
        gridA = resizeIntArray(gridA, gridA.length << 1);
        gridB = resizeIntArray(gridB, gridB.length << 1);
        gridC = resizeIntArray(gridC, gridC.length << 1);
        imagePixels = resizeByteRows(imagePixels, imagePixels.length << 1);
        gridD = resizeIntArray(gridD, gridD.length << 1);
        return gridA.length / 2;
    }

    private static int addImage(int width, int height, byte[] pixels, int depth) {
        int slot = allocImageSlot();
        gridA[slot] = 1;
        gridB[slot] = width;
        gridC[slot] = height;
        gridD[slot] = depth + 1;
        imagePixels[slot] = new byte[pixels.length];
        // Transposes row-major input into the column-major layout: pixel (col, row) goes to col *
        // height + row.
        for (int row = 0; row < gridC[slot]; ++row)
            for (int col = 0; col < gridB[slot]; ++col)
                imagePixels[slot][col * gridC[slot] + row] = pixels[row * gridB[slot] + col];
        return slot;
    }

    private static int getImageOffset(int slot) {
        return gridD[slot] - 1;
    }

    private static byte[] getImagePixels(int slot) {
        return imagePixels[slot];
    }

    private static int getImageWidth(int slot) {
        return gridB[slot];
    }

    private static int getImageHeight(int slot) {
        return gridC[slot];
    }

    private static void freeImage(int slot) {
        imagePixels[slot] = null;
        // The palette buffer is released only for slots marked with bit 1 that hold a stored
        // palette, and the entry is zeroed so it cannot be released twice.
        if ((gridA[slot] & 1) != 0 && gridD[slot] != 0) {
            releaseBuffer(gridD[slot] - 1);
            gridD[slot] = 0;
        }
        gridA[slot] = 0;
    }

    /**
     * Uses the slot number as the resource number too, loading on first use when the slot's flags
     * are zero.
     */
    private static int ensureImage(int slot, int flags) {
        int index = slot;

        if (gridA[index] == 0) {
            loadImage(index, slot, flags);
        }
        return index;
    }

    /**
     * Reads the frame count, two header shorts, the palette colours, four shorts per frame (width,
     * height, x and y origin), the frame offset table and an int. Frame pixels then follow
     * row-major, w * h bytes each, and every frame is stored as its own image slot sharing the one
     * registered palette.
     */
    private static final void readSpriteSheet(int slot, InputStream stream) throws IOException {
        DataInputStream data;
        int frameCount = (data = new DataInputStream(stream)).readUnsignedShort();
        pointValues[40 + slot] = data.readUnsignedShort();
        pointValues[80 + slot] = data.readUnsignedShort();
        spriteFrames2[slot] = new short[frameCount << 2];
        int[] frameOffsets = new int[frameCount];
        int[] colorIdx = readIntArray(data);
        colorTable2[slot] = registerColors(colorIdx);
        for (int f = 0; f < spriteFrames2[slot].length; ++f) {
            spriteFrames2[slot][f] = data.readShort();
        }
        for (int f = 0; f < frameCount; ++f) {
            frameOffsets[f] = data.readInt();
        }
        data.readInt();
        animTable[slot] = new int[frameCount];
        for (int f = 0; f < frameCount; ++f) {
            short w = spriteFrames2[slot][(f << 2) + 0];
            short h = spriteFrames2[slot][(f << 2) + 1];
            byte[] pixels = new byte[w * h];
            data.readFully(pixels);
            animTable[slot][f] = addImage(w, h, pixels, colorTable2[slot]);
        }
    }

    private static int getFrameX(int sheet, int frame) {
        return spriteFrames2[sheet][(frame << 2) + 2];
    }

    private static int getFrameY(int sheet, int frame) {
        return spriteFrames2[sheet][(frame << 2) + 3];
    }

    private static final void loadSprite(int slot, int resId) {
        try {
            InputStream stream = openResource(resId);
            // The first int doubles as the loaded marker that ensureSprite tests; failures are
            // ignored and leave the slot partly filled.
            pointValues[0 + slot] = readInt32(stream);
            readSpriteSheet(slot, stream);
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void freeSprite(int slot) {
        // Only loaded sheets are released: the marker is cleared, the shared palette released
        // once, then every frame's image slot freed.
        if (animTable[slot] != null) {
            pointValues[0 + slot] = 0;
            spriteFrames2[slot] = (short[]) null;
            releaseBuffer(colorTable2[slot]);
            colorTable2[slot] = -1;
            for (int f = 0; f < animTable[slot].length; ++f) {
                freeImage(animTable[slot][f]);
            }
            animTable[slot] = (int[]) null;
        }
    }

    private static int getFrameIndex(int sheet, int frame) {
        return animTable[sheet][frame];
    }

    private static int ensureSprite(int sprite) {
        // Sprite sheet ids start at 22; the slot is the id minus 22.
        int slot = sprite - 22;
        if (pointValues[0 + slot] == 0) {
            loadSprite(slot, sprite);
        }
        return slot;
    }

    private static void releaseSprite(int sprite) {
        freeSprite(sprite - 22);
    }

    private static int getPatternCount(int index) {
        return colors[index];
    }

    private static void rollRandomOutcome(int slot) {
        // A roll below the slot's highlight chance sets highlight and picks outcome 1 or 2 from a
        // second roll against firstOutcomeChances.
        highlight = randomRange(random, 0, 100) < highlightChances[slot];
        if (highlight) {
            if (randomRange(random, 0, 100) < firstOutcomeChances[slot]) {
                randomOutcome = 1;
                return;
            }
            randomOutcome = 2;
            return;
        }
        // Picks the outcome whose cumulative chance covers the roll.
        int roll = randomRange(random, 0, 100);
        int outcome = 0;
        // Subtracts each cumulative chance until the roll falls inside one: with chances 50 and 30
        // and a roll of 65, 65 >= 50 leaves 15, which is below 30, so outcome 1. The outcome never
        // goes above 2.
        for (; outcome != 2 && roll >= chanceTables[slot][outcome]; roll -= chanceTables[slot][outcome], ++outcome)
            ;
        randomOutcome = outcome;
    }

    private static String getCaptionText(int index) {
        // Builds seventeen strings (119..135) on each call, so index must be 0..16.
        return (new String[]{getString(119), getString(120), getString(121), getString(122), getString(123), getString(124), getString(125), getString(126), getString(127),
                getString(128), getString(129), getString(130), getString(131), getString(132), getString(133), getString(134), getString(135)})[index];
    }

    private static String getHelpText(int index) {
        // Builds seventeen strings (136..152) on each call, so index must be 0..16.
        return (new String[]{getString(136), getString(137), getString(138), getString(139), getString(140), getString(141), getString(142), getString(143), getString(144),
                getString(145), getString(146), getString(147), getString(148), getString(149), getString(150), getString(151), getString(152)})[index];
    }
}
