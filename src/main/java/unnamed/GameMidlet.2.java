/*
 * Static helpers that load numbered resources into fixed slot tables, then draw, play and format
 * from them. Each resource family has a base id (images 0, sprites 13, tile data 62, fonts 63,
 * sounds 65); ensure methods subtract the base to get a slot and usually load only when the slot
 * marker is zero or null, while release methods clear the marker so the next ensure reloads.
 * Bitmap fonts draw through sprite cells, indexed frames expand through a palette into
 * pixelBuffer, and network waits hand bytes over through currentSideUnit, leaving a result code
 * and errorMessage for getMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	public static GameMidlet instance;
	public static MainCanvas canvas;
	/**
	 * Three 22-entry blocks: [0..21] holds each image's 4-byte header (0 means not loaded),
	 * [22..43] its width and [44..65] its height, all indexed by image slot.
	 */
	private static int[] imageData = new int[66];
	private static Image[] images = new Image[22];
	/**
	 * Two fonts in blocks of two: [0..1] kind (-1 native, -2 sprite-cell bitmap, 0 unloaded),
	 * [2..3] extra spacing between glyphs, [4..5] baseline, [6..7] sprite slot of a bitmap font.
	 */
	private static int[] fontData = new int[8];
	private static final byte[][] fontWidths = new byte[2][];
	private static final byte[][] fontCharMaps = new byte[2][];
	private static final Font[] fonts = new Font[2];
	/**
	 * Shared scratch for drawIndexedPixels; it only grows, so it ends up sized for the largest
	 * frame drawn.
	 */
	public static int[] pixelBuffer;
	private static String[] labels2 = null;
	/**
	 * Per sound slot, the format code from detectAudioType; 0 means not loaded, so ensureSound
	 * tries again.
	 */
	private static final byte[] packedData;
	/**
	 * Holds one javax.microedition.media.Player per sound slot, or null.
	 */
	private static final Object[] openLocalBluetooth;
	/**
	 * Slot of the last sound started by playSoundLooped, or -1 once stopped or replaced.
	 */
	private static int currentSound;
	private static final short[][] recordBestLap;
	private static final byte[][] tileBytes;
	private static final int[] layerIds;
	private static final short[][] spriteFrames;
	private static final byte[][] blockTable;
	private static final int[][] frameColors2;
	private static final int[][] showDistanceMenu;
	public static final int[] colorTable;
	public static final int[] spriteColumns;
	/**
	 * Nine sprite slots in blocks of nine: [0..8] resource header (0 means not loaded), [9..17]
	 * columns, [18..26] rows, [27..35] cell width, [36..44] cell height, [45..53] image slot.
	 */
	private static final int[] menuIds;
	public static int computeRanks;
	public static String errorMessage;
	public static Object bufferLock;
	public static Object lockObject;
	public static boolean soundOn;
	/**
	 * Filled elsewhere and consumed by waitForData, which copies and nulls it under bufferLock so
	 * each array is read once.
	 */
	public static volatile byte[] currentSideUnit;
	public static int elapsedTime;
	public static byte checksum;
	private static final boolean[] flags;
	private static boolean running;
	private static boolean paused;
	public static int boss;
	public static int[] flags2;
	public static int[] colors2;
	public static int[] columnWidths;
	public static int[] sizes;
	public static int[] allocResource;
	public static int[] computeColor;
	public static int gameState2;
	public static int[] durations;
	public static int score2;
	public static int[] cellOffsets;
	public static int[] extents;
	public static int[] pointColors;
	public static int gameType;
	public static int gameLevel;
	public static int timeTotal2;
	public static int timeBest;
	public static int cameraX;
	public static int cameraY;
	public static int menuHeight;
	public static int[] lineCounts;
	public static int tickCount;
	private static final byte[][] altTables;
	public static final int[] colorTable2;
	private static int[][] cellFlags;
	private static int bufferSize3;

	private static final void loadImageEntry(int id, InputStream stream) throws IOException {
		// The header int is stored first; it both marks the slot loaded and picks the drawing path
		// in drawImage.
		imageData[0 + id] = readInt32(stream);
		final byte[] data = readAllBytes(stream);
		// The four header bytes already read are put back in front, so loadImage receives the
		// resource bytes in their original order; for a header 0x12345678 the buffer begins 0x12,
		// 0x34, 0x56, 0x78.
		final byte[] buffer = new byte[4 + data.length];
		System.arraycopy(data, 0, buffer, 4, data.length);
		buffer[0] = (byte) ((imageData[0 + id] & ~0xffffff) >> 24);
		buffer[1] = (byte) ((imageData[0 + id] & 0xff0000) >> 16);
		buffer[2] = (byte) ((imageData[0 + id] & 0xff00) >> 8);
		buffer[3] = (byte) ((imageData[0 + id] & 0xff) >> 0);
		loadImage(id, buffer, 0, buffer.length);
	}

	private static final void loadImageResource(final int id, final int resId) {
		try {
			final InputStream stream = openResource(resId);
			// Any failure, including a missing resource, is swallowed, leaving the slot header as
			// it was.
			loadImageEntry(id, stream);
			stream.close();
		} catch (final Exception e) {
		}
	}

	private static int ensureImage(final int id) {
		final int index;
		// Image ids use base 0, so the slot equals the id; unlike ensureImageLoaded this reloads
		// every time.
		loadImageResource(index = id - 0, id);

		return index;
	}

	private static void unloadImage(final int id) {
		// -1 is accepted as "no image" and ignored.
		if (id != -1) {
			imageData[0 + id] = 0;
			images[id] = null;
		}
	}

	private static int getImageWidth2(final int i) {
		return imageData[22 + i];
	}

	private static int getImageHeight2(final int i) {
		return imageData[44 + i];
	}

	private static Image getImage(final int i) {
		return images[i];
	}

	private static void drawImage(final int i, final Graphics graphics, final int x, final int y, final int anchor) {
		// PNG or JPEG header, or no header: the image is drawn whole
		if (imageData[0 + i] == -1991225785 || imageData[0 + i] == -2555936 || imageData[0 + i] == -1) {
			graphics.drawImage(getImage(i), x, y, anchor);
		}
		else {
			// Any other header is drawn as a region covering the full width and height held in
			// imageData, with transform 0.
			drawImageRegion(i, graphics, 0, 0, imageData[22 + i], imageData[44 + i], x, y, anchor);
		}
	}

	private static void drawImageRegion(final int id, final Graphics graphics, final int srcX, final int srcY,
			final int width, final int height, final int x, final int y, final int anchor) {
		drawImageFrame(id, graphics, srcX, srcY, width, height, 0, x, y, anchor);
	}

	private static void drawImageFrame(final int id, final Graphics graphics, final int srcX, final int srcY,
			final int width, final int height, final int transform, final int x, final int y, final int anchor) {
		drawImageRect(graphics, getImage(id), srcX, srcY, width, height, transform, x, y, anchor);
	}

	private static void tileImage(final int id, final Graphics graphics, final int x, int y, final int width,
			int height) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// clipRect intersects with the current clip, so tiles never draw outside either the area
		// or the caller's clip; the saved clip is restored afterwards.
		graphics.clipRect(x, y, width, height);

		while (height > 0) {
			int tileX = x;
			int remaining = width;
			while (remaining > 0) {
				// Anchor 20 is TOP|LEFT; each copy is placed at its top-left corner, stepping by
				// the stored image width and height, and the last row and column are cut off by
				// the clip.
				drawImage(id, graphics, tileX, y, 20);
				remaining -= imageData[22 + id];
				tileX += imageData[22 + id];
			}

			height -= imageData[44 + id];
			y += imageData[44 + id];
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static int ensureImageLoaded(final int id) {
		final int index = id - 0;
		if (imageData[0 + index] == 0) {
			loadImageResource(index, id);
		}
		return index;
	}

	private static void releaseImage(final int id) {
		unloadImage(id - 0);
	}

	private static void initFont(final int id, final int face, final int style, final int size) {
		fonts[id] = Font.getFont(face, style, size);
		// Extra gap the native font puts between two characters beyond their own widths, used as
		// spacing; stringWidth already includes it for native fonts.
		fontData[2 + id] = fonts[id].stringWidth("  ") - 2 * fonts[id].charWidth(' ');
		fontData[0 + id] = -1;
		fontData[4 + id] = fonts[id].getBaselinePosition();
	}

	private static void initBitmapFont(final int id, final int spriteId, final int spacing, final int baseline,
			final byte[] widths, final byte[] charMap) {
		fontData[2 + id] = spacing;
		fontData[4 + id] = baseline;
		fontWidths[id] = widths;
		fontCharMaps[id] = charMap;
		// Records the glyph count as the sprite's row count before the sprite is loaded, since
		// initSpriteMetrics divides the image height by it.
		colorTable[spriteId - 13] = widths.length;
		fontData[6 + id] = ensureSpriteLoaded(spriteId);
		// Marked as bitmap last, after the sprite slot is stored.
		fontData[0 + id] = -2;
	}

	private static final void checkResource(final int id, final int resId) {
		try {
			final InputStream inputStream;
			if ((inputStream = openResource(resId)) != null) {
				inputStream.close();
			}
			else {
				drawSoftKeys(id, resId);
			}
		} catch (final Exception e) {
		}
	}

	private static void releaseFont(final int id) {
		// The kind is read before clearing so a bitmap font's sprite is released too.
		final int type = fontData[0 + id];
		fontData[0 + id] = 0;
		fonts[id] = null;
		if (type == -2) {
			releaseSprite2(fontData[6 + id]);
		}
	}

	/**
	 * Native fonts have no cell grid and report 0.
	 */
	private static final int getCellWidth(final int fontId) {
		if (fontData[0 + fontId] == -2) {
			return getSpriteCellWidth(fontData[6 + fontId]);
		}
		return 0;
	}

	private static final int getCellHeight(final int fontId) {
		if (fontData[0 + fontId] == -2) {
			return getSpriteCellHeight(fontData[6 + fontId]);
		}
		return 0;
	}

	private static int stringWidth2(final int fontId, final String s) {
		if (fontData[0 + fontId] == -1) {
			return fonts[fontId].stringWidth(s);
		}
		if (fontWidths[fontId] == null) {
			return s.length() * getCellWidth(fontId);
		}
		// Starts from spacing times (length minus one) so spacing sits only between glyphs; "AB"
		// with spacing 1 and widths 5 and 6 gives -1 + 2 + 11 = 12. An empty string yields the
		// negative spacing.
		int width = -fontData[2 + fontId] + fontData[2 + fontId] * s.length();
		// Characters with no glyph add width 0 but still count toward the spacing term.
		for (int i = s.length(); --i >= 0; width += charWidth2(fontId, s.charAt(i))) {
		}
		return width;
	}

	private static int charWidth2(final int id, final char ch) {
		if (fontData[0 + id] == -1) {
			return fonts[id].charWidth(ch);
		}
		if (fontWidths[id] == null) {
			return getCellWidth(id);
		}
		final int index;
		if ((index = getGlyphIndex(id, ch)) != -1) {
			return fontWidths[id][index];
		}
		return 0;
	}

	private static int getFontHeight(final int id) {
		if (fontData[0 + id] == -1) {
			return fonts[id].getHeight();
		}
		return getCellHeight(id);
	}

	private static int getCharSpacing(final int id) {
		return fontData[2 + id];
	}

	private static int getBaseline(final int id) {
		return fontData[4 + id];
	}

	private static final int getGlyphIndex(final int id, final char ch) {
		// Glyphs start at the space character: 'A' (65) gives n = 33.
		final int n = ch - 32;
		if (fontCharMaps[id] != null) {
			if (n >= 0 && n < fontCharMaps[id].length) {
				// Map entries are bytes, so a mapped index is at most 127, and an entry of -1
				// reports the character as missing.
				return fontCharMaps[id][n];
			}
			return -1;
		}
		else {
			if (n >= 0) {
				// Without a map the index is used directly, with no upper bound check here.
				return n;
			}
			return -1;
		}
	}

	private static void drawString(final int fontId, final Graphics graphics, final String str, int x, int y,
			final int anchor) {
		if (fontData[0 + fontId] == -1) {
			int nativeAnchor = anchor;
			// vertical centering is emulated with a top anchor
			y -= (nativeAnchor & 2) != 0 ? getFontHeight(fontId) >> 1 : 0;
			// Clears bit 2 and sets TOP (16) only if bit 2 was set; anchor 3 (VCENTER|HCENTER)
			// becomes 17 (TOP|HCENTER).
			nativeAnchor = (nativeAnchor & -3) | ((nativeAnchor &= 2) != 0 ? 16 : 0);
			graphics.setFont(fonts[fontId]);
			graphics.drawString(str, x, y, nativeAnchor);
		}
		else {
			// Converts a RIGHT (8) or HCENTER (1) anchor into a left x: right-anchored text moves
			// left by its full width, centred text by half.
			x -= (anchor & 8) != 0 ? stringWidth2(fontId, str) : (anchor & 1) != 0 ? stringWidth2(fontId, str) >> 1 : 0;
			// Likewise turns BOTTOM (32), BASELINE (64) or VCENTER (2) into a top y, checked in
			// that order.
			y -= (anchor & 32) != 0 ? getFontHeight(fontId) : (anchor & 64) != 0 ? getBaseline(
					fontId) : (anchor & 2) != 0 ? getFontHeight(fontId) >> 1 : 0;

			for (int i = 0, strLen = str.length(); i < strLen; ++i) {
				final char charAt = str.charAt(i);
				final int index;
				// Characters without a glyph are skipped and do not advance x.
				if ((index = getGlyphIndex(fontId, charAt)) != -1) {
					if (fontData[0 + fontId] == -2) {
						// Bitmap fonts draw a cell of the sprite grid and advance by the glyph
						// width plus spacing.
						drawSpriteCell(fontData[6 + fontId], graphics, index, x, y);
						x += charWidth2(fontId, charAt) + fontData[2 + fontId];
					}
					else {
						drawSprite(fontData[6 + fontId], graphics, index, x, y);
						x += fontData[2 + fontId] + ((fontWidths[fontId] == null) ? getCellWidth(fontId) : fontWidths[fontId][index]);
					}
				}
			}
		}
	}

	private static int ensureFont(final int id) {
		// Font ids start at 63, so id 64 maps to font slot 1.
		final int index = id - 63;
		if (fontData[0 + index] == 0) {
			checkResource(index, id);
		}
		return index;
	}

	private static void releaseFontIndex(final int n) {
		releaseFont(n - 63);
	}

	private static int readInt32(final InputStream inputStream) throws IOException {
		// Big-endian. InputStream.read returns -1 at end of stream, which masks to 0xFF, so a
		// short stream gives 0xFF bytes rather than an exception.
		return (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | (inputStream
				.read() & 0xFF) << 0;
	}

	private static Image createImage(final byte[] array, final int offset, final int length) {
		return Image.createImage(array, offset, length);
	}

	private static int[] readIntArray(final InputStream inputStream) throws IOException {
		final DataInputStream dataInputStream;
		// Layout is an unsigned 16-bit count followed by that many 32-bit ints; the
		// DataInputStream wrapper is not closed, so the caller still owns the stream.
		final int[] array = new int[(dataInputStream = new DataInputStream(inputStream)).readUnsignedShort()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = dataInputStream.readInt();
		}
		return array;
	}

	private static void unpackIndexedPixels(final int[] dst, final int[] palette, final byte[] src, final int srcpos,
			final int w, final int h) {
		unpackPixelsUnrolled(dst, palette, src, srcpos, w * h);
	}

	// Runs backwards until an index leaves the array; the exception ends the loop.
	private static final void unpackPixelsUnrolled(final int[] dst, final int[] palette, final byte[] src,
			final int srcpos, final int count) {
		try {
			// Fills dst[count-1] down to dst[0] from src[srcpos+count-1] downward; count need not
			// be a multiple of 8, because the first out-of-range index throws and the catch ends
			// the loop. Any other exception, such as a dst shorter than count, is swallowed the
			// same way.
			int i = count, j = srcpos + count;

			while (true) {
				// The & 255 makes the signed byte an unsigned palette index from 0 to 255.
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
				dst[--i] = palette[src[--j] & 255];
			}
		} catch (final Exception ex) {
		}
	}

	private static void ensurePixelBuffer(final int n) {
		if (pixelBuffer == null || pixelBuffer.length < n) {
			// Dropping the old reference first leaves the old array unreachable while the larger
			// one is allocated.
			pixelBuffer = null;
			pixelBuffer = new int[n];
		}
	}

	private static void drawIndexedPixels(final Graphics graphics, final int x, final int y, final int width,
			final int height, final byte[] pixels, final int offset, final int[] palette) {
		// Only a frame with both sizes zero is skipped; one zero size makes an empty draw.
		if (width == 0 && height == 0) {
			return;
		}
		ensurePixelBuffer(width * height);
		unpackIndexedPixels(pixelBuffer, palette, pixels, offset, width, height);
		// Scan length equals the width, so rows are packed with no gap, and processAlpha is on so
		// palette alpha is kept.
		graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	private static void loadStrings(final int resId) {
		try {
			final DataInputStream dataInputStream;
			// Layout is an unsigned byte count (at most 255) followed by that many modified-UTF-8
			// strings; the array is replaced before reading, so a failure leaves the remaining
			// entries null.
			labels2 = new String[(dataInputStream = new DataInputStream(openResource(resId))).readUnsignedByte()];
			for (int i = 0; i < labels2.length; ++i) {
				labels2[i] = dataInputStream.readUTF();
			}
			dataInputStream.close();
			System.gc();
		} catch (final Exception ex) {
		}
	}

	public static final String getString(final int n) {
		return labels2[n];
	}

	// 16.16 fixed-point multiplication
	public static final int multiplyFixed(final int i, final int j) {
		// Widening to long keeps the full 64-bit product; 1.5 (0x18000) times 2.0 (0x20000) is
		// 0x300000000, which shifts to 0x30000, or 3.0.
		long left = (long) i;
		long right = (long) j;
		long product = left * right;
		return (int) (product >> 16);
	}

	private static int squareFixed(final int n) {
		return multiplyFixed(n, n);
	}

	public static final int divideFixed(final int dividend, final int divisor) {
		final long longDividend = dividend;
		final long longDivisor = divisor;
		// The dividend is shifted up 16 bits before dividing to keep the fraction; a zero divisor
		// throws ArithmeticException.
		return (int) ((longDividend << 16) / longDivisor);
	}

	private static int reciprocalFixed(final int n) {
		// 2^30 divided by n/4 equals 2^32/n, the 16.16 reciprocal: 2.0 (0x20000) becomes 0x8000,
		// or 0.5. Any n from -3 to 3 shifts to 0 and throws ArithmeticException.
		return 1073741824 / (n >> 2);
	}

	public static final int lerpFixed(final int from, final int to, final int fraction) {
		// fraction is 16.16, so 0x8000 gives the midpoint: from 100 to 200 yields 100 + (100 *
		// 0x8000 >> 16) = 150.
		return from + multiplyFixed(to - from, fraction);
	}

	private static final void createPlayer(final int idx, final int resId, final String type) {
		try {
			// A fresh stream is opened because the one given to detectAudioType has already
			// consumed the first four bytes.
			final Player player = Manager.createPlayer(openResource(resId), type);
			openLocalBluetooth[idx] = player;
		} catch (final Exception ex) {
		}
	}

	// Recognizes the MIDI ("MThd"), WAV ("RIFF") and AMR ("#!AM") headers
	private static byte detectAudioType(final InputStream inputStream) throws IOException {
		final int i = new DataInputStream(inputStream).readInt();
		if (i == 1297377380) {
			return 1;
		}
		if (i == 1380533830) {
			return 4;
		}
		if (i == 589381965) {
			return 6;
		}
		return 0;
	}

	private static void loadSound(final int id, final int resId) {
		try {
			final InputStream header = openResource(resId);
			final byte detectAudioType = detectAudioType(header);
			header.close();
			if (detectAudioType == 1) {
				createPlayer(id, resId, "audio/midi");
			}
			else if (detectAudioType == 4) {
				createPlayer(id, resId, "audio/x-wav");
			}
			else if (detectAudioType == 6) {
				createPlayer(id, resId, "audio/amr");
			}
			// Unrecognised formats store 0, so the slot still reads as not loaded.
			packedData[id] = detectAudioType;
		} catch (final Exception ex) {
		}
	}

	private static void releaseSound(final int n) {
		if (openLocalBluetooth[n] != null) {
			try {
				final Player player = (Player) openLocalBluetooth[n];
				// Stop, deallocate and close share one try, so a failure in one skips the later
				// calls; the slot is cleared regardless.
				player.stop();
				player.deallocate();
				player.close();
			} catch (final Exception ex) {
			}
		}
		openLocalBluetooth[n] = null;
		packedData[n] = 0;
	}

	private static final void playSoundLooped(final int i, final int loopCount) {
		try {
			if (currentSound >= 0 && openLocalBluetooth[currentSound] != null && i != currentSound) {
				// The earlier player is stopped and no longer tracked.
				stopSound(currentSound);
			}
			try {
				((Player) openLocalBluetooth[i]).stop();
			} catch (final Exception ex) {
			}
			try {
				((Player) openLocalBluetooth[i]).setLoopCount(loopCount);
			} catch (final Exception ex2) {
			}
			((Player) openLocalBluetooth[i]).start();
			currentSound = i;
		} catch (final Exception ex3) {
		}
	}

	private static void playSound(final int index, final int loopCount) {
		playSoundLooped(index, loopCount);
	}

	private static void playSoundOnce(final int n) {
		playSound(n, 1);
	}

	private static void stopSound(final int n) {
		if (openLocalBluetooth[n] != null) {
			try {
				((Player) openLocalBluetooth[n]).stop();
			} catch (final Exception ex) {
			}
		}
		// currentSound is cleared only if it names this slot.
		if (currentSound == n) {
			currentSound = -1;
		}
	}

	public static final void stopAllSounds() {
		// Walks sound slots 5 down to 0.
		for (int i = 6; --i >= 0; stopSound(i)) {
		}
	}

	private static int ensureSound(final int id) {
		// Sound ids start at 65, so id 67 maps to slot 2.
		final int index = id - 65;
		if (packedData[index] == 0) {
			loadSound(index, id);
		}
		return index;
	}

	private static void releaseSoundIndex(final int n) {
		releaseSound(n - 65);
	}

	private static final void loadTileData(final int id, final InputStream stream) throws IOException {
		final DataInputStream data = new DataInputStream(stream);
		final int pointCount = data.readUnsignedShort();
		final int byteCount = data.readUnsignedShort();
		// Two shorts are kept for each point, so the array length is twice the point count.
		recordBestLap[id] = new short[pointCount << 1];
		tileBytes[id] = new byte[byteCount];

		for (int i = 0; i < recordBestLap[id].length; ++i) {
			// Values are read unsigned and cast back to short, so anything above 32767 turns
			// negative, e.g. 40000 becomes -25536.
			recordBestLap[id][i] = (short) data.readUnsignedShort();
		}

		// If the stream is short this throws EOFException, caught by the caller, while the arrays
		// stay allocated, so ensureTileData will not load again.
		data.readFully(tileBytes[id]);
	}

	private static final void loadTileDataResource(final int id, final int resId) {
		try {
			final InputStream inputStream = openResource(resId);
			loadTileData(id, inputStream);
			inputStream.close();
		} catch (final Exception ex) {
		}
	}

	private static int ensureTileData(final int id) {
		final int index = id - 62;
		if (recordBestLap[index] == null) {
			loadTileDataResource(index, id);
		}
		return index;
	}

	private static void drawSprite(final int id, final Graphics graphics, final int frame, final int x, final int y) {
		drawSpriteFrame(id, graphics, frame, x, y, 0);
	}

	private static void drawSpriteFrame(final int id, final Graphics graphics, final int frame, final int x, final int y,
			final int mirror) {
		// Frames are drawn only when the slot holds this specific value; otherwise the call does
		// nothing.
		if (layerIds[id] != 1346449976) {
			return;
		}
		// The draw origin is the position minus the frame pivot; mirror changes only these
		// offsets, not the pixel order. Each frame uses four shorts (width, height, pivot x, pivot
		// y), and its pixels start at showDistanceMenu[id][frame] inside blockTable[id], mapped
		// through palette frameColors2[id].
		drawIndexedPixels(graphics, x - getFrameOffsetX(id, frame, mirror), y - getFrameOffsetY(id, frame, mirror),
				spriteFrames[id][(frame << 2) + 0], spriteFrames[id][(frame << 2) + 1], blockTable[id],
				showDistanceMenu[id][frame], frameColors2[id]);
	}

	private static int getFrameOffsetX(final int id, final int frame, final int flip) {
		final short pivotX = spriteFrames[id][(frame << 2) + 2];
		final short pivotY = spriteFrames[id][(frame << 2) + 3];
		final short frameWidth = spriteFrames[id][(frame << 2) + 0];
		final short frameHeight = spriteFrames[id][(frame << 2) + 1];
		// Modes 0 and 1 and any unlisted value fall to default and return pivot x unchanged.
		switch (flip) {
			default:
				return pivotX;
			case 2:
			case 3: {
				return -(layerIds[id] - frameWidth + pivotX);
			}
			case 4:
			case 6: {
				return pivotY;
			}
			case 5:
			case 7: {
				return -(layerIds[id] - frameHeight + pivotY);
			}
		}
	}

	private static int getFrameOffsetY(final int id, final int frame, final int flip) {
		final short pivotX = spriteFrames[id][(frame << 2) + 2];
		final short pivotY = spriteFrames[id][(frame << 2) + 3];
		final short frameWidth = spriteFrames[id][(frame << 2) + 0];
		final short frameHeight = spriteFrames[id][(frame << 2) + 1];
		// Modes 0 and 2 and any unlisted value fall to default and return pivot y unchanged.
		switch (flip) {
			default:
				return pivotY;
			case 1:
			case 3: {
				return -(layerIds[id] - frameHeight + pivotY);
			}
			case 4:
			case 5: {
				return pivotX;
			}
			case 6:
			case 7: {
				return -(layerIds[id] - frameWidth + pivotX);
			}
		}
	}

	private static String[] splitString(final String s, final char c) {
		// One slot per separator plus one, so "a,b" gives two entries.
		int i = 1;
		int length = s.length();
		while (--length >= 0) {
			if (s.charAt(length) == c) {
				++i;
			}
		}
		final String[] array = new String[i];
		int j = 0;
		int n = 0;
		// The loop stops once j reaches the end, so a trailing separator leaves the last slot
		// null: "a," yields {"a", null}, and an empty string yields {null}.
		while (j < s.length()) {
			final int index;
			if ((index = s.indexOf(c, j)) == -1) {
				array[n] = s.substring(j);
				break;
			}
			array[n] = s.substring(j, index);
			j = index + 1;
			n++;
		}
		return array;
	}

	private static int indexOfAny(final String s, final String chars, final int from) {
		int min = s.length();
		int i = chars.length();
		while (--i >= 0) {
			final int index;
			// Only positions greater than zero are counted; the smallest such match wins, so for
			// "a b,c" with " ," and from 0 the result is 1.
			if ((index = s.indexOf(chars.charAt(i), from)) > 0) {
				min = Math.min(index, min);
			}
		}
		if (min < s.length()) {
			return min;
		}
		return -1;
	}

	private static String replaceAll(final String s, final String str, final String s2) {
		final int index;
		// The pattern must not be empty: indexOf("") is 0 and the recursion would repeat forever.
		if ((index = s.indexOf(str)) < 0) {
			return s;
		}
		return new StringBuffer().append(s.substring(0, index)).append(s2)
				.append(
						replaceAll(s.substring(index + str.length()), str, s2))
				.toString();
	}

	private static String padLeft(final String s, final int n, final char c) {
		final StringBuffer sb = new StringBuffer(n);
		// A string already n or more long is returned unchanged, not cut; padLeft("7", 3, '0')
		// gives "007".
		int i = n - s.length();
		while (--i >= 0) {
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	private static String formatMessage(final String s, final String str) {
		// Doubled percent signs are collapsed before %1 is replaced with str.
		return replaceAll(replaceAll(s, "%%", "%"), "%1", str);
	}

	private static final void initSpriteMetrics(final int id, final int imageId, final int columns, final int rows) {
		menuIds[45 + id] = imageId;
		menuIds[9 + id] = columns;
		menuIds[18 + id] = rows;
		// Cell size is the image size divided by the grid: a 96-pixel-wide image with 8 columns
		// gives 12-pixel cells. A zero column or row count throws and is swallowed by
		// loadSpriteMetrics.
		menuIds[27 + id] = getImageWidth2(imageId) / columns;
		menuIds[36 + id] = getImageHeight2(imageId) / rows;
	}

	private static final void loadSpriteMetrics(final int id, final int resId) {
		try {
			final InputStream stream;
			// The nonzero resource header marks the sprite slot loaded.
			menuIds[0 + id] = readInt32(stream = openResource(resId));
			stream.close();
			// The image is loaded into image slot resId, since image ids have base 0; grid sizes
			// come from spriteColumns and colorTable at the sprite slot.
			initSpriteMetrics(id, ensureImage(resId), spriteColumns[id], colorTable[id]);
		} catch (final Exception ex) {
		}
	}

	private static int ensureSpriteLoaded(final int id) {
		// Sprite ids start at 13; unlike ensureSpriteIndex, this reloads every time.
		final int index = id - 13;
		loadSpriteMetrics(index, id);
		return index;
	}

	private static void releaseSprite2(final int index) {
		menuIds[0 + index] = 0;
		unloadImage(menuIds[45 + index]);
	}

	private static int getSpriteCellWidth(final int i) {
		return menuIds[27 + i];
	}

	private static int getSpriteCellHeight(final int i) {
		return menuIds[36 + i];
	}

	private static void drawSpriteCell(final int i, final Graphics graphics, final int cell, final int x,
			final int y) {
		// Cell numbers run row by row: with 8 columns and 12x16 cells, cell 10 is column 2, row 1,
		// source (24, 16), drawn TOP|LEFT.
		drawImageRegion(menuIds[45 + i], graphics, cell % menuIds[9 + i] * menuIds[27 + i], cell / menuIds[9 + i]
				* menuIds[36 + i], menuIds[27 + i], menuIds[36 + i], x, y, 20);
	}

	private static int ensureSpriteIndex(final int id) {
		final int index = id - 13;
		if (menuIds[0 + index] == 0) {
			loadSpriteMetrics(index, id);
		}
		return index;
	}

	private static void releaseSpriteIndex(final int n) {
		releaseSprite2(n - 13);
	}

	private static void vibrate2(final int duration) {
		Display.getDisplay(instance).vibrate(duration);
	}

	private static int waitForData(final byte[] array, final long millis) {
		// Returns 3 when disconnected, 7 on timeout and 0 on success; these codes feed getMessage.
		if (!NetThread.connected) {
			errorMessage = NetThread.lastError;
			return 3;
		}
		while (currentSideUnit == null) {
			synchronized (lockObject) {
				try {
					// One timed wait only: if no data has arrived afterwards the method returns 7
					// rather than waiting again.
					lockObject.wait(millis);
				} catch (final InterruptedException ex) {
				}
			}
			if (!NetThread.connected) {
				errorMessage = NetThread.lastError;
				return 3;
			}
			if (currentSideUnit == null) {
				// Cleared so the timeout message gets no %1 substitution.
				errorMessage = null;
				return 7;
			}
		}
		synchronized (bufferLock) {
			// Copies only as much as both arrays hold; extra incoming bytes are dropped and unused
			// space in the target is left as it was.
			System.arraycopy(currentSideUnit, 0, array, 0, minInt(currentSideUnit.length, array.length));
			currentSideUnit = null;
			return 0;
		}
	}

	private static int fetchBytes(final byte[] array) {
		try {
			NetThread.send(array);
			return 0;
		} catch (final IOException ex) {
			// The exception text becomes the %1 value for getMessage's code 3.
			errorMessage = ex.toString();
			return 3;
		}
	}

	private static String getMessage(final int n) {
		String s = null;
		// Codes do not map to string indexes one to one: 3 uses string 5, 4 uses 3, 5 uses 4, 8
		// uses 6, and any unlisted code uses 7.
		switch (n) {
		case 0: {
			s = getString(0);
			break;
		}
		case 1: {
			s = getString(1);
			break;
		}
		case 2: {
			s = getString(2);
			break;
		}
		case 3: {
			s = getString(5);
			break;
		}
		case 4: {
			s = getString(3);
			break;
		}
		case 5: {
			s = getString(4);
			break;
		}
		case 8: {
			s = getString(6);
			break;
		}
		default: {
			s = getString(7);
			break;
		}
		}
		if (errorMessage != null) {
			s = formatMessage(s, errorMessage);
		}
		return s;
	}

	private static void startLoading() {
		soundOn = true;
		startLoaderThread();
	}

	private static final void startLoaderThread() {
		// Sets computeRanks to 3 before the NetThread starts on its own thread.
		computeRanks = 3;
		new Thread(new NetThread(1)).start();
	}

	private static void resetGame() {
		resetGameState();
	}

}
