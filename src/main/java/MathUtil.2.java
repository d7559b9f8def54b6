/*
 * Collects a game's static helpers: slot-indexed pools for images, fonts, sprite sheets, sounds
 * and binary tables, each keyed by a resource id minus a fixed base; 16.16 fixed-point arithmetic
 * and a perspective projection that places the camera on a racer; text measuring, tag stripping,
 * word wrap and substitution; and career state kept in a RecordStore. Each pool packs several
 * fields into one int array at fixed strides, and a zero header marks an empty slot. Loading
 * depends on order: a bitmap font fills frameCounts before loadSheet reads it, and loadSheet fills
 * an image slot through loadImageResource. Careers are reset and saved by startGame, cleared then
 * read by loadCareer, and rewritten from scratch by saveCareer.
 */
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MathUtil extends MIDlet {

   /** Image pool info: header type at +0, width at +59, height at +118. */
   private static int[] imageInfo = new int[177];
   /** Image pool storage. */
   private static Image[] images = new Image[59];
   /** Font pool info: type at +0, spacing at +2, baseline at +4, sheet slot at +6. */
   private static int[] fontInfo = new int[8];
   /** Font character width table for variable-width fonts. */
   private static final byte[][] byteTablesA = new byte[2][];
   /** Font character index table for variable-width fonts. */
   private static final byte[][] byteTablesB = new byte[2][];
   /** System-font storage. */
   private static final Font[] fonts = new Font[2];
   
   /** String table. */
   private static String[] texts = null;
   
   /** Loaded flags of the sound resources. */
   private static final byte[] byteBuffer;
   /** Players of the loaded sound resources. */
   private static final Object[] objectBuffer;
   
   /** Slot of the sound that was started last, or -1. */
   private static int currentPlayer;
   
   /** General freeform resource data. */
   private static final short[][] shortTables;
   /** General freeform resource data. */
   private static final byte[][] byteRows;
   
   /**
    * Row count per sheet slot, read by loadSheet; loadFont stores the glyph count at index 0 so
    * each glyph of the font sheet gets its own row.
    */
   private static int[] frameCounts;
   /**
    * Column count per sheet slot, read by loadSheet as the divisor for the cell width.
    */
   private static int[] frameDelays;
   
   /**
    * Sheet info: header at +0, columns at +40, rows at +80, cell width at +120,
    * cell height at +160, image slot at +200.
    */
   private static final int[] pixelBuffer;
   
   /**
    * Camera x, y and z in the same units as racer positions; the z difference from a point is the
    * divisor in every projection, so points must not share the camera's depth.
    */
   private static int[] cameraPos;
   
   /**
    * Vertical screen origin despite its name: projectPoint and projectY subtract from it, and
    * updateCamera rebuilds it every frame.
    */
   private static int cursorX;
   /**
    * Horizontal screen origin despite its name: projectPoint and projectX add to it.
    */
   private static int cursorY;
   
   /**
    * Remaining shake time: startShake sets it to 100 and updateCamera subtracts the frame delay
    * until it reaches zero or below.
    */
   private static int frameStep;
   /**
    * Shake amplitude; each frame's jitter is drawn from the range -scrollTarget to scrollTarget.
    */
   private static int scrollTarget;
   
   /**
    * Read by initNodes at 2 * bonusCount + 1 for the player and at the racer's slot for the
    * others.
    */
   private static final int[] navOrder;
   /**
    * Eighteen entries after clearCareerData; isUnlocked checks entries 0 to 16 and entry 17.
    * readCareer may replace it with another length or with null.
    */
   private static int[] unlockFlags;
   /**
    * Eighteen stored values; 0 means none has been recorded, as getCareerRemaining treats it.
    */
   private static int[] bestTimes;
   
   /**
    * Set by performAction so a second request is ignored until startGame clears it.
    */
   private static boolean busy;
   
   private static int mode;
   
   /**
    * Id of the current screen; showScreen11 and showScreen12 check it for 9 and 8 before
    * overwriting it.
    */
   private static int bonusLevel;
   
   /**
    * Passed to rollOutcome; readCareer rebuilds racers only when it lies between 1 and 16.
    */
   private static int level;
   private static int bonusY;
   /**
    * Player's grid position; initNodes uses it to pick the player's navOrder entry and the name
    * slot to skip.
    */
   private static int bonusCount;
   
   /**
    * Twenty-two racers built by initNodes; childNodes is attached to the matching entry and order
    * holds each one's navOrder value.
    */
   private static Racer[] nodes;
   private static Racer[] childNodes;
   private static int[] order;
   
   /**
    * Set to the same value passed as the last argument of startTransition.
    */
   private static int index;
   
   private static int displayTimer;
   
   private static int cursorX2;
   private static int cursorY2;
   
   private static int currentCue;
   
   /**
    * Name attached to racer 0 by initNodes.
    */
   private static String playerName;
   
   /**
    * Source of the shake jitter in updateCamera.
    */
   private static Random random3;
   
   /** Slots for active top-level commands. */
   private static int[] activeSlot;
   
   /** Command types. */
   private static final int[] commandTypes;
   
   /** Frees a loaded image resource. */
   private static void unloadImage(int slot) {
      // -1 marks no image, so it is ignored rather than used as an index.
      if (slot != -1) {
         // Clearing the header type makes loadImage reload this slot on its next call.
         imageInfo[slot] = 0;
         images[slot] = null;
      }
   }
   
   /** Returns the width of an image resource. */
   private static int getImageWidth(int slot) {
      // Widths start 59 entries after the headers, one per image slot.
      return imageInfo[slot + 59];
   }
   
   /** Returns the height of an image resource. */
   private static int getImageHeight(int slot) {
      return imageInfo[slot + 118];
   }
   
   /** Draws an image resource. */
   private static void drawImage(int slot, Graphics gc, int x, int y, int anchor) {
      final int type;
      // Images with a PNG or JPEG header type, or -1, are drawn whole.
      if ((type = imageInfo[slot]) == 0x89504E47 || type == 0xFFD8FFE0 || type == -1)
         gc.drawImage(images[slot], x, y, anchor);
      else
         drawImageRegion(slot, gc, 0, 0,
            imageInfo[slot + 59],
            imageInfo[slot + 118],
            x, y, anchor);
   }
   
   /** Draws a portion of an image resource. */
   private static void drawImageRegion(int slot, Graphics gc, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int anchor) {
      // Transform 0 draws the region without rotation or mirroring.
      gc.drawRegion(images[slot], srcX, srcY, srcW, srcH,
         0, dstX, dstY, anchor);
   }
   
   /** Loads a read-only image that can be accessed by slot. */
   private static int loadImage(int resourceId) {
      // Image slots equal resource ids, so a zero header means this id was never loaded; ids must
      // stay below 59.
      if (imageInfo[resourceId] == 0)
         loadImageResource(resourceId, resourceId);
      return resourceId;
   }
   
   /** Returns the cell width of a sheet font, or 0 for other fonts. */
   private static int getFontSpacing(int slot) {
      // -2 marks a sheet-based bitmap font whose glyphs are one cell wide; system fonts and empty
      // slots give 0.
      if (fontInfo[slot] == -2)
         return getSheetCellWidth(fontInfo[slot + 6]);
      return 0;
   }
   
   /** Returns the display width for a string of renderable characters. */
   private static int getStringWidth(int font, String s) {
      // -1 marks a system font, which measures itself.
      if (fontInfo[font] == -1)
         return fonts[font].stringWidth(s);
      // Fixed-width fonts have no per-glyph widths or spacing: 5 characters in 6-pixel cells
      // measure 30.
      if (byteTablesA[font] == null)
         return s.length() * getFontSpacing(font);
      // Variable-width bitmap fonts.
      int ret = (s.length() - 1) * fontInfo[font + 2];
      for (int i = s.length(); --i >= 0; )
         ret += getCharWidth(font, s.charAt(i));
      return ret;
   }
   
   /** Returns the display width for a single renderable character. */
   private static int getCharWidth(int slot, char ch) {
      if (fontInfo[slot] == -1)
         return fonts[slot].charWidth(ch);
      if (byteTablesA[slot] == null)
         return getFontSpacing(slot);
      // Variable-width bitmap fonts.
      int cidx;
      // Unmapped characters add no width.
      if ((cidx = getCharIndex(slot, ch)) != -1)
         return byteTablesA[slot][cidx];
      return 0;
   }
   
   /** Returns the display height for a font.*/
   private static int getFontHeight(int slot) {
      if (fontInfo[slot] == -1)
         return fonts[slot].getHeight();
      // Sheet fonts are as tall as one sheet cell; other types give 0.
      if (fontInfo[slot] == -2)
         return getSheetCellHeight(fontInfo[slot + 6]);
      return 0;
   }
   
   /** Returns the mapped character index of a renderable character. */
   private static int getCharIndex(int slot, char ch) {
      final int i;
      // With a map table, the offset from space indexes the table; offsets past its end give -1.
      if (byteTablesB[slot] != null) {
         if ((i = (ch - ' ')) >= 0 && i < byteTablesB[slot].length)
            return byteTablesB[slot][i];
      } else {
         // Without a map, the index is the code minus space: 'A' (65) gives 33, and anything below
         // space gives -1.
         if ((i = (ch - ' ')) >= 0)
            return i;
      }
      return -1;
   }
   
   /** Draws a string that only contains characters that can be mapped to glyphs, using a specific font. */
   private static void drawString(int slot, Graphics gc, String str, int x, int y, int anchor) {
      if (fontInfo[slot] == -1) {
         // A vertically centered system-font string is drawn top-anchored instead.
         if ((anchor & Graphics.VCENTER) != 0) {
            // Moving up by half the height and anchoring at TOP gives the same placement, since
            // MIDP text drawing does not accept VCENTER.
            y -= getFontHeight(slot) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
         }
         gc.setFont(fonts[slot]);
         gc.drawString(str, x, y, anchor);
      } else {
         // Calculate an anchor offset in terms of the width of the string.
         {
            // Bitmap glyphs are drawn from their left edge, so the anchor is applied by hand:
            // HCENTER with width 40 at x 120 starts at 100.
            if ((anchor & Graphics.RIGHT) != 0)
               x -= getStringWidth(slot, str);
            else if ((anchor & Graphics.HCENTER) != 0)
               x -= getStringWidth(slot, str) >> 1;
            if ((anchor & Graphics.BOTTOM) != 0)
               y -= getFontHeight(slot);
            else if ((anchor & Graphics.BASELINE) != 0)
               y -= fontInfo[slot + 4];
            else if ((anchor & Graphics.VCENTER) != 0)
               y -= getFontHeight(slot) >> 1;
         }
         // Render the string one character at a time, skipping unmapped characters.
         {
            int cidx;
            char ch;
            for (int i = 0, end = str.length(); i < end; i++)
               if ((cidx = getCharIndex(slot, ch = str.charAt(i))) != -1) {
                  // Only sheet fonts draw glyphs; other bitmap font types just advance x.
                  if (fontInfo[slot] == -2) {
                     drawSheetCell(fontInfo[slot + 6], gc, cidx, x, y);
                     // For a sheet font without a width table the advance is the cell width plus
                     // spacing.
                     x += getCharWidth(slot, ch) + fontInfo[slot + 2];
                  } else {
                     x += fontInfo[slot + 2] + (byteTablesA[slot] == null
                        ? getFontSpacing(slot)
                        : byteTablesA[slot][cidx]);
                  }
               }
         }
      }
   }
   
   /** Loads a font resource that can be accessed by slot. */
   private static int loadFont(int resourceId) {
      // Font slots start at resource 59, and fontInfo has a stride of 2, so only ids 59 and 60
      // fit.
      final int slot = resourceId - 59;
      if (fontInfo[slot] == 0) {
         try {
            final InputStream in;
            // When the resource opens, the stream is only closed and neither branch below runs, so
            // fontInfo stays 0.
            if ((in = openResource(resourceId)) != null)
               in.close();
            else if (resourceId == 59) {
               fonts[slot] = Font.getFont(
                  Font.FACE_PROPORTIONAL,
                  Font.STYLE_PLAIN,
                  Font.SIZE_SMALL);
               // The gap between two spaces beyond their own widths is the spacing the system font
               // adds between characters, usually 0.
               fontInfo[slot + 2] = fonts[slot].stringWidth("  ")
                  - 2 * fonts[slot].charWidth(' ');
               fontInfo[slot] = -1;
               fontInfo[slot + 4] = fonts[slot].getBaselinePosition();
            } else {
               // Bitmap font drawn from sheet slot 0.
               final byte[] map = loadResourceBytes(85);
               final byte[] metrics = loadResourceBytes(86);
               // A spacing of -1 overlaps neighbouring glyphs by one pixel.
               fontInfo[slot + 2] = -1;
               fontInfo[slot + 4] = 0;
               byteTablesA[slot] = metrics;
               byteTablesB[slot] = map;
               // Must come before loadSheet, which divides the image height by this row count.
               frameCounts[0] = metrics.length;
               loadSheet(0, 19);
               fontInfo[slot + 6] = 0;
               // The type is set last, so a failure above leaves the slot marked empty.
               fontInfo[slot] = -2;
            }
         } catch (Exception e) {
            
         }
      }
      return slot;
   }
   
   /** Reads a big-endian integer from the InputStream. */
   private static int readInt2(InputStream in) throws IOException {
      // read returns -1 at end of stream, which the mask turns into 0xFF, so a short stream gives
      // set bits rather than an error. Bytes 12 34 56 78 give 0x12345678.
      return ((int) in.read() & 0xFF) << 24
         | ((int) in.read() & 0xFF) << 16
         | ((int) in.read() & 0xFF) << 8
         | ((int) in.read() & 0xFF);
   }
   
   /** Returns the contents of a String resource. */
   public static String getString(int resourceId) {
      // Throws NullPointerException while texts is null.
      return texts[resourceId];
   }
   
   /** Multiplies two fixed-16 integers. */
   public static int multiplyFixed(int a, int b) {
      // The product is widened to long so it cannot overflow before the shift: 1.5 (98304) times
      // 2.0 (131072) gives 196608, which is 3.0.
      return (int) (a * (long) b >> 16);
   }
   
   /** Squares a 16-bit fixed-point real. */
   private static int squareFixed(int a) {
      return (int) (a * (long) a >> 16);
   }
   
   /** Divides two fixed-16 integers. */
   public static int divideFixed(int a, int b) {
      // Shifting in long keeps the fraction: 3.0 divided by 2.0 gives 98304 (1.5). A zero divisor
      // throws ArithmeticException.
      return (int) (((long) a << 16) / b);
   }
   
   /** Linearly interpolates between two 16-bit fixed-point values. */
   public static int lerpFixed(int a, int b, int t) {
      // t of 0 gives a, 65536 gives b, and 32768 gives the midpoint.
      return a + multiplyFixed(b - a, t);
   }
   
   /** Plays a loaded sound. */
   private static void playSound(int slot, int loopCount) {
      try {
         // If start below throws, currentPlayer stays -1 rather than naming the previous sound.
         if (currentPlayer >= 0 && objectBuffer[currentPlayer] != null)
            if (slot != currentPlayer)
               currentPlayer = -1;
         // The player is stopped first because MIDP rejects setLoopCount on a started player.
         try {
            ((Player) objectBuffer[slot]).stop();
         } catch (Exception e) {
         }
         try {
            ((Player) objectBuffer[slot]).setLoopCount(loopCount);
         } catch (Exception e) {
         }
         ((Player) objectBuffer[slot]).start();
         currentPlayer = slot;
      } catch (Exception e) {
      }
   }
   
   /** Pauses a loaded sound. */
   private static void stopSound(int slot) {
      if (objectBuffer[slot] != null)
         try {
            ((Player) objectBuffer[slot]).stop();
         } catch (Exception e) {
         }
      // Forgets the current sound only when it is the one stopped.
      if (currentPlayer == slot)
         currentPlayer = -1;
   }
   
   /** Pauses all loaded sounds. */
   public static void stopAllSounds() {
      // Six sound slots, resources 61 to 66.
      for (int i = 6; --i >= 0; )
         stopSound(i);
   }
   
   /** Loads an audio resource that can be played by slot. */
   private static int loadSound(int resourceId) {
      // Sound slots start at resource 61.
      final int slot = resourceId - 61;
      if (byteBuffer[slot] == 0) {
         boolean isMidi = false;
         try {
            // MIDI files start with the "MThd" header.
            if (new DataInputStream(openResource(resourceId)).readInt() == 0x4D546864)
               isMidi = true;
            if (isMidi)
               try {
                  // The resource is opened again because the first stream has already consumed the
                  // header.
                  objectBuffer[slot] = Manager.createPlayer(
                     openResource(resourceId),
                     "audio/midi");
               } catch (Exception e) {
               }
            byteBuffer[slot] = (byte) (isMidi ? 1 : 0);
         } catch (Exception e) {
            
         }
      }
      return slot;
   }
   
   /** Frees a loaded audio resource. */
   private static void unloadSound(int slot) {
      // Takes a resource id, unlike stopSound, which takes a slot.
      slot -= 61;
      if (objectBuffer[slot] != null)
         try {
            final Player player;
            (player = (Player) objectBuffer[slot]).stop();
            player.deallocate();
            player.close();
         } catch (Exception e) {
            
         }
      objectBuffer[slot] = null;
      byteBuffer[slot] = 0;
   }
   
   /** Loads a binary resource that can be accessed by slot. */
   private static int loadTable(int resourceId) {
      final int slot = resourceId - 59;
      if (shortTables[slot] == null) {
         try {
            final DataInputStream in = new DataInputStream(openResource(resourceId));
            // The first count gives pairs of shorts, so a count of 3 allocates 6.
            shortTables[slot] = new short[in.readUnsignedShort() << 1];
            byteRows[slot] = new byte[in.readUnsignedShort()];
            for (int i = 0; i < shortTables[slot].length; i++)
               shortTables[slot][i] = (short) in.readUnsignedShort();
            // The byte block follows directly after the shorts.
            in.readFully(byteRows[slot]);
            in.close();
         } catch (Exception e) {
            
         }
      }
      return slot;
   }
   
   /** Splits a String over newlines. */
   private static String[] splitLines(String s, char quoteChar) {
      // "a\nb" has one newline and gives ["a", "b"]; with a trailing newline, as in "a\n", the
      // loop ends before filling the last entry, which stays null.
      int count = 1;
      // A string has one more line than it has newlines.
      for (int i = s.length(); --i >= 0; )
         if (s.charAt(i) == '\n')
            count++;
      final String[] ret = new String[count];
      for (int i = 0, k = 0, line = 0; i < s.length(); line++) {
         if ((k = s.indexOf('\n', i)) == -1) {
            ret[line] = s.substring(i);
            break;
         }
         ret[line] = s.substring(i, k);
         i = k + 1;
      }
      return ret;
   }
   
   /** Returns the earliest index of any character in a sub-string. */
   private static int indexOfAny(String s, String needles, int start) {
      // s.length() stands for no match until some needle is found.
      int ret = s.length();
      for (int i = needles.length(); --i >= 0; ) {
         final int pos;
         if ((pos = s.indexOf(needles.charAt(i), start)) > 0)
            ret = Math.min(pos, ret);
      }
      return ret < s.length()
         ? ret
         : -1;
   }
   
   /** Replaces all occurrences of a sub-string with another sub-string. */
   private static String replaceAll(String a, String b, String c) {
      final int i;
      // Each call replaces the first match and recurses on the rest: replaceAll("a%1b", "%1", "x")
      // gives "axb".
      if ((i = a.indexOf(b)) < 0)
         return a;
      return new StringBuffer().append(a.substring(0, i))
         .append(c)
         .append(replaceAll(a.substring(i + b.length()), b, c))
         .toString();
   }
   
   /** Left-pads a string with zeros to two characters. */
   private static String padTo2(String s, int len, char c) {
      // "7" gives "07"; strings of two or more characters come back unchanged.
      final StringBuffer ret = new StringBuffer(2);
      for (int i = 2 - s.length(); --i >= 0; )
         ret.append('0');
      ret.append(s);
      return ret.toString();
   }
   
   /** Renders a String with substitutions. */
   private static String formatText(String s, String t) {
      // "%%" is replaced first: "Lap %1" with "3" gives "Lap 3".
      return replaceAll(replaceAll(s, "%%", "%"), "%1", t);
   }
   
   /** Loads an image resource as a sheet that can be accessed by slot. */
   private static void loadSheet(int slot, int resourceId) {
      try {
         final InputStream in;
         // The file's first four bytes become the sheet header, and a nonzero header marks the
         // slot loaded.
         pixelBuffer[slot] = readInt2(in = openResource(resourceId));
         in.close();
         loadImageResource(resourceId, resourceId);
         // Column and row counts must already be set for this slot, since the cell size is divided
         // by them.
         final int col = frameDelays[slot];
         final int row = frameCounts[slot];
         final int index = resourceId;
         // The image slot equals the resource id, as in loadImage.
         pixelBuffer[slot + 200] = index;
         pixelBuffer[slot + 40] = col;
         pixelBuffer[slot + 80] = row;
         // A 96-pixel-wide image with 4 columns gives 24-pixel cells.
         pixelBuffer[slot + 120] = getImageWidth(index) / col;
         pixelBuffer[slot + 160] = getImageHeight(index) / row;
      } catch (Exception e) {
         
      }
   }
   
   /** Frees an image resource that can be accessed by slot. */
   private static void unloadSheet(int slot) {
      // A zero header makes ensureSheet reload this slot.
      pixelBuffer[slot] = 0;
      unloadImage(pixelBuffer[slot + 200]);
   }
   
   /** Returns the cell width of a sheet resource. */
   private static int getSheetCellWidth(int slot) {
      return pixelBuffer[slot + 120];
   }
   
   /** Returns the cell height of a sheet resource. */
   private static int getSheetCellHeight(int slot) {
      return pixelBuffer[slot + 160];
   }
   
   /** Draws an image cell resource. */
   private static void drawSheetCell(int slot, Graphics gc, int cellIdx, int x, int y) {
      // Cells are numbered row by row: cell 5 in 4 columns is drawn from column 1, row 1.
      drawImageRegion(
         pixelBuffer[slot + 200],
         gc,
         cellIdx % pixelBuffer[slot + 40] * pixelBuffer[slot + 120],
         cellIdx / pixelBuffer[slot + 40] * pixelBuffer[slot + 160],
         pixelBuffer[slot + 120],
         pixelBuffer[slot + 160],
         x,
         y,
         Graphics.TOP | Graphics.LEFT);
   }
   
   /** Ensures that a sheet is loaded and returns its slot. */
   private static int ensureSheet(int resourceId) {
      // Sheet slots start at resource 19, and the 40-entry stride allows 40 sheets.
      final int slot = resourceId - 19;
      if (pixelBuffer[slot] == 0)
         loadSheet(slot, resourceId);
      return slot;
   }
   
   /** Plays an oscillatory shake effect. */
   public static void startShake(int time, int amount) {
      // A weaker shake does not replace one in progress.
      if (amount > 0 && (frameStep <= 0 || amount > scrollTarget)) {
         // Each shake lasts 100 units of the frame delay subtracted in updateCamera.
         frameStep = 100;
         scrollTarget = amount;
      }
   }
   
   /** Performs a perspective-projection to a 2D vector from a 3D vector. */
   private static void projectPoint(int[] ret, int[] from) {
      // Depth is the divisor below, so points nearer the camera move further from the screen
      // origin.
      final int depth = from[2] - cameraPos[2];
      // The offset divided by depth is scaled in 16.16, then shifted down to whole pixels and
      // added to the horizontal origin.
      ret[0] = cursorY + (multiplyFixed(4784128, divideFixed(from[0] - cameraPos[0], depth)) >> 16);
      ret[1] = cursorX - (multiplyFixed(4784128, divideFixed(from[1] - cameraPos[1], depth)) >> 16);
   }
   
   /** Projects a point to a screen x coordinate. */
   private static int projectX(int a, int b) {
      return cursorY + ((multiplyFixed(4784128, divideFixed(a - cameraPos[0], b - cameraPos[2]))) >> 16);
   }
   
   /** Projects a point to a screen y coordinate. */
   private static int projectY(int a, int b) {
      return cursorX - ((multiplyFixed(4784128, divideFixed(a - cameraPos[1], b - cameraPos[2]))) >> 16);
   }
   
   private static void updateCamera(Racer n) {
      // Origins are reset each frame so jitter from earlier frames does not accumulate.
      cursorX = 103;
      cursorY = 88;
      int[] a;
      // The racer's lanePos, lanePosFrac and trackPos serve as x, y and z.
      projectPoint(a = new int[2], new int[] {
         n.lanePos,
         n.lanePosFrac,
         n.trackPos});
      // Jitter the camera while a shake is running.
      if (frameStep > 0) {
         frameStep -= GameCanvas.getFrameDelay();
         cursorX += randomRange(random3, -scrollTarget, scrollTarget);
         cursorY += randomRange(random3, -scrollTarget, scrollTarget);
      }
      // With a[1] = 103 - p, cursorX becomes 200 + p + jitter, so the racer itself projects at row
      // 200 plus jitter.
      cursorX += (200 - a[1]);
   }
   
   /**
    * Slot 0 is always open, slot 1 needs any of flags 0 to 16, and every other slot needs flag 17.
    */
   private static boolean isUnlocked(int slot) {
      if (slot == 0)
         return true;
      if (slot == 1) {
         for (int i = 17; --i >= 0; )
            if (unlockFlags[i] == 1)
               return true;
         return false;
      }
      if (unlockFlags[17] == 1)
         return true;
      return false;
   }
   
   /** Returns the slot of the first node's parent. */
   private static int getLevelScore() {
      return nodes[0].parent.slot;
   }
   
   private static int getCareerRemaining(int i1, int i2) {
      // No record gives 0, a value at or above the record gives -1, and otherwise the margin:
      // record 5000 and 4200 gives 800.
      if (bestTimes[i1] == 0)
         return 0;
      if (bestTimes[i1] <= i2)
         return -1;
      return bestTimes[i1] - i2;
   }
   
   /** Initializes a fresh career. */
   private static void startGame() {
      // rollOutcome runs before resetSelection, and the career is saved before the first screen is
      // shown.
      mode = 2;
      level = bonusY = 0;
      busy = false;
      rollOutcome(level);
      resetSelection();
      saveCareer();
      showScreen1();
   }
   
   private static void showScreen1() {
      bonusLevel = 1;
      startTransition(24, 265, 12);
   }
   
   private static void showScreen2() {
      bonusLevel = 2;
      startTransition(24, 269, 12);
   }
   
   private static void showScreen3() {
      bonusLevel = 3;
      startTransition(24, 266, 12);
   }
   
   private static void showScreen4() {
      bonusLevel = 4;
      startTransition(24, 267, 12);
   }
   
   private static void showScreen11() {
      // Coming from screen 9, slot 61 is stopped and the transition gets 2 instead of 12.
      if (bonusLevel == 9) {
         stopSlot(61);
         startTransition(24, 272, 2);
         index = 2;
      } else {
         startTransition(24, 272, 12);
         index = 12;
      }
      bonusLevel = 11;
   }
   
   private static void showScreen12() {
      // Coming from screen 8, slot 61 is stopped and the transition gets 2 instead of 12.
      if (bonusLevel == 8) {
         stopSlot(61);
         startTransition(24, 273, 2);
         index = 2;
      } else {
         startTransition(24, 273, 12);
         index = 12;
      }
      bonusLevel = 12;
   }
   
   private static void showScreen13() {
      bonusLevel = 13;
      startTransition(24, 274, 12);
   }
   
   private static void showScreen14() {
      bonusLevel = 14;
      startTransition(24, 275, 12);
   }
   
   private static void initNodes() {
      nodes = new Racer[22];
      childNodes = new Racer[22];
      order = new int[22];
      for (int i = 0; i < 22; i++) {
         nodes[i] = new Racer();
         // The first value falls from (111 << 16) / 100 = 72744 (about 1.11) for racer 0 to 58982
         // (0.90) for racer 21.
         nodes[i].init((111 - i << 16) / 100, 65536, 65536, 65536);
         childNodes[i] = new Racer();
         if (i == 0) {
            // Racer 0 is the player, attached with kind 0 and the player's name.
            childNodes[i].attach(0, nodes[i], playerName, bonusCount);
            order[i] = navOrder[2 * bonusCount + 1];
         } else {
            // Name slots skip the player's: with bonusCount 2, racers 1 to 5 take slots 0 to 4 and
            // racer 6 takes slot 6, leaving slot 5, whose navOrder entry the player uses.
            final int slot = i / 2 <= bonusCount
               ? i - 1
               : i;
            childNodes[i].attach(1, nodes[i], Racer.nameOf(slot), slot / 2);
            order[i] = navOrder[slot];
         }
      }
   }
   
   private static void clearCareerData() {
      int i;
      unlockFlags = new int[i = 18];
      bestTimes = new int[18];
      while (--i >= 0)
         unlockFlags[i] = bestTimes[i] = 0;
   }
   
   private static void loadCareer() {
      clearCareerData();
      RecordStore recs = null;
      try {
         final DataInputStream in;
         // false means the store is not created, so with no saved career the defaults set above
         // stay.
         recs = RecordStore.openRecordStore("CareerStore", false);
         readCareer(in = new DataInputStream(new ByteArrayInputStream(recs.getRecord(1))));
         in.close();
         recs.closeRecordStore();
      } catch (Exception e) {
         try {
            // recs may still be null here; the resulting exception is swallowed.
            recs.closeRecordStore();
         } catch (Exception e2) {
            
         }
      }
   }
   
   /** Replaces the stored career with the current one. */
   private static void saveCareer() {
      RecordStore recs = null;
      try {
         try {
            recs = RecordStore.openRecordStore("CareerStore", false);
            // The whole store is deleted too, so the fresh store's first addRecord gets id 1,
            // which loadCareer reads.
            recs.deleteRecord(1);
            recs.closeRecordStore();
         } catch (Exception e) {
            try {
               recs.closeRecordStore();
            } catch (Exception e2) {
               
            }
         }
         RecordStore.deleteRecordStore("CareerStore");
      } catch (Exception e) {
         
      }
      recs = null;
      try {
         final ByteArrayOutputStream out;
         final DataOutputStream serial = new DataOutputStream(out = new ByteArrayOutputStream());
         writeCareer(serial);
         serial.close();
         final byte[] bytes;
         recs = RecordStore.openRecordStore("CareerStore", true);
         recs.addRecord((bytes = out.toByteArray()), 0, bytes.length);
         recs.closeRecordStore();
      } catch (Exception e) {
         try {
            recs.closeRecordStore();
         } catch (Exception e2) {
            
         }
      }
   }
   
   private static void readCareer(DataInputStream in) throws IOException {
      final int i;
      // A negative length stands for a null flag array, matching writeCareer.
      if ((i = in.readInt()) < 0)
         unlockFlags = null;
      else {
         int[] unlockFlags;
         for (int j = (unlockFlags = new int[i]).length; --j >= 0; )
            unlockFlags[j] = in.readInt();
         // The array is filled completely before it replaces the shared field.
         MathUtil.unlockFlags = unlockFlags;
      }
      for (int i2 = 18; --i2 >= 0; )
         bestTimes[i2] = in.readInt();
      // One byte sets both level and bonusY.
      level = bonusY = in.readByte();
      rollOutcome(level);
      // Filled from the value writeCareer takes from getLevelScore.
      bonusCount = in.readByte();
      // Racers are rebuilt only for levels 1 to 16, after bonusCount is read, since initNodes
      // depends on it.
      if (level < 17 && level > 0) {
         initNodes();
         for (int i2 = 0; i2 < childNodes.length; i2++)
            childNodes[i2].lapCount = in.readInt();
         resetSelection();
      }
   }
   
   private static void writeCareer(DataOutputStream out) throws IOException {
      final int[] unlockFlags = MathUtil.unlockFlags;
      if (unlockFlags == null)
         out.writeInt(-1);
      else {
         // Entries are written from the last index down; readCareer fills them in the same order.
         out.writeInt(unlockFlags.length);
         int i = unlockFlags.length;
         while (--i >= 0)
            out.writeInt(unlockFlags[i]);
      }
      for (int i = 18; --i >= 0; )
         out.writeInt(bestTimes[i]);
      // Level, position and lap counts are written only once racers exist.
      if (childNodes != null) {
         out.writeByte((byte) bonusY);
         out.writeByte((byte) getLevelScore());
         for (int i = 0; i < childNodes.length; i++)
            out.writeInt(childNodes[i].lapCount);
      }
   }
   
   public static void requestAction() {
      performAction(true);
   }
   
   /**
    * The secondary action also needs a nonzero currentCue and a top command whose type is not 5.
    */
   private static void performAction(boolean useSecondary) {
      boolean flag;
      if (useSecondary)
         flag = !busy
            && currentCue != 0
            && !(activeSlot[0] != -1 && commandTypes[activeSlot[0]] == 5);
      else
         flag = !busy;
      if (flag) {
         // Set before either branch, so both actions block repeats.
         busy = true;
         if (useSecondary) {
            buildLevelMenu(0);
            return;
         }
         startTransition(24, 257, 1);
      }
   }
   
   private static boolean hasPendingCount() {
      return displayTimer > 0;
   }
   
   /** Performs a word wrap for a String. */
   private static String wrapText(String text, int font, int maxWidth) {
      final StringBuffer ret = new StringBuffer(text.length());
      final int spacing = fontInfo[font + 2];
      int lineWidth = 0;
      for (int point = 0; point < text.length(); ) {
         // Advance to the next word.
         while (point < text.length() && " \t\n\r".indexOf(text.charAt(point)) != -1)
            point++;
         int next;
         if ((next = indexOfAny(text, " \t\n\r", point)) == -1)
            next = text.length();
         // Shorten the word until it fits on a line.
         String atom;
         int atomWidth;
         // Tags are left out of the width, and an overlong word loses characters from its end
         // until it fits.
         while ((atomWidth = getTaggedWidth(font, atom = text.substring(point, next))) > maxWidth)
            next--;
         // Width of the space before the word.
         final int space;
         // The gap before a word is the space glyph plus spacing on both sides, matching the width
         // of the ' ' appended below.
         final int leader = spacing + spacing
            + getCharWidth(font, ' ');
         space = lineWidth > 0 ? leader : 0;
         // Add a line-break if the word does not fit with the leading space.
         if (lineWidth + space + atomWidth > maxWidth) {
            ret.append('\n');
            lineWidth = 0;
         }
         if (lineWidth > 0) {
            ret.append(' ');
            lineWidth += space;
         }
         ret.append(atom);
         lineWidth += atomWidth;
         point = next;
      }
      return ret.toString();
   }
   
   /** Returns the width of a string with its "<...>" tags removed. */
   private static int getTaggedWidth(int font, String str) {
      // Removes each '<' to '>' span: "<b>Go" measures as "Go". It stops when no '<' remains or a
      // '>' comes first.
      int i = str.indexOf("<");
      int j = str.indexOf(">");
      String flat = str;
      while (i < j && i != -1) {
         flat = new StringBuffer().append(flat.substring(0, i))
            .append(flat.substring(j + 1, flat.length()))
            .toString();
         i = flat.indexOf("<");
         j = flat.indexOf(">");
      }
      return getStringWidth(font, flat);
   }
}
