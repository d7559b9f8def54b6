/*
 * Static drawing helpers for a fixed 176 by 206 screen, plus a small table of command slots. The
 * panel, tab, meter and ruler routines share the palette arrays (borderColors, barColors2,
 * colorsE, colorsA) and the metric fields fieldWidth, fieldHeight and fieldHalfHeight, so these
 * must be filled before any drawing call. Most colors are passed to blendColor together with
 * 0xF80303 and a state amount, so one state value restyles a whole panel. Higher routines build on
 * lower ones: framed and captioned boxes call drawPanelFrame and then draw text, and drawTabPanel
 * picks drawArrowPanel or drawScrollTrack from flag bits. allocSlot and freeSlot manage
 * commandTypes, commandArgs and childIndex, where type 0 marks a free slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MathUtil extends MIDlet {

    /**
     * Per-image metrics indexed by image number plus an offset: image+59 is read as a tile width
     * and image+118 as a tile height, so the 177 entries form three bands of 59.
     */
    private static int[] imageInfo = new int[177];
    private static int baseSize;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int bottomPad;
    private static int bottomMargin;
    private static int boxY;
    private static int boxX;
    private static int boxWidth;
    private static int fieldHalfHeight;
    private static int[] colorsA;
    private static int[] borderColors;
    private static int[] colorsE;
    private static int[] barColors2;
    /**
     * Slot type per entry, where 0 means free; allocSlot reads indices 10 down to 0.
     */
    private static final int[] commandTypes;
    private static int[] commandArgs;
    /**
     * For type 3 slots, the index of a child slot that is freed along with it, or -1 for none.
     */
    private static int[] childIndex;
    /**
     * Width subtracted from the tab width when drawTabPanel centers its edge pieces.
     */
    private static int scoreIndex;

    // Draws an item at the bottom-right (type 8) or bottom-left (type 4) corner of the screen.
    private static void drawIconForType(Graphics graphics, int x, int loc_y) {
        // Only 8 and 4 are handled, and any other value draws nothing; x is forwarded unchanged as
        // the first argument, 176 and 0 are the right and left screen edges, and 206 is the
        // bottom.
        if(loc_y == 8) {
            drawLabelItem(graphics, x, 176, 206, 40, true);
        } else if(loc_y == 4) {
            drawLabelItem(graphics, x, 0, 206, 36, true);
        }
    }

    // Fills the screen tile by tile using a tiled image resource.
    private static void drawTiledBackground(Graphics graphics) {
        // Image 2 is loaded and its cell size is read from imageInfo; anchor 20 is TOP|LEFT in
        // MIDP, so tiles start at the top-left corner.
        int image = loadImage(2);
        int y = 0;
        int loc_x = 0;
        int l = 176;
        int k = 206;
        // Save the caller's clip, so that clipping to the screen lasts only for this call; it is
        // restored on the last line.
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        Graphics graphics1 = graphics;
        graphics1.clipRect(0, 0, 176, 206);
        // k and add count the height and width still to cover; the last row and column may
        // overhang and are cut by the clip. Example: with 50-pixel tiles, add goes 176, 126, 76,
        // 26, so four columns are drawn and the fourth overhangs by 24.
        while (k > 0) {
            loc_x = 0;
            int add = l;
            while (add > 0) {
                drawImage(image, graphics1, loc_x, y, 20);
                add -= imageInfo[image + 59];
                loc_x += imageInfo[image + 59];
            }
            k -= imageInfo[image + 118];
            y += imageInfo[image + 118];
        }
        graphics1.setClip(cx, cy, cw, ch);
    }

    // Draws a vertical scroll bar whose thumb spans the given 16.16 fractions of the track.
    private static void drawMeter(Graphics graphics, int loc_x, int top, int l, int height, int startFraction, int endFraction) {
        // Every color is blended with the same progressFor(8) value; the bar is always drawn at
        // columns 167 to 172, near the right screen edge.
        int border = blendColor(borderColors[1], 0xF80303, progressFor(8));
        int c1 = blendColor(barColors2[1], 0xF80303, progressFor(8));
        int c2 = blendColor(barColors2[2], 0xF80303, progressFor(8));
        int c3 = blendColor(barColors2[3], 0xF80303, progressFor(8));
        int c4 = blendColor(barColors2[4], 0xF80303, progressFor(8));
        int c5 = blendColor(barColors2[5], 0xF80303, progressFor(8));
        int c0 = blendColor(barColors2[0], 0xF80303, progressFor(8));
        fillRectColor(graphics, 168, top, 5, height, border);
        drawLineColor(graphics, 168, top - 1, 171, top - 1, c1);
        drawLineColor(graphics, 167, top, 167, top + height - 1, c2);
        drawLineColor(graphics, 168, top + height, 171, top + height, c3);
        fillRectColor(graphics, 169, top + 1, 3, height - 2, c0);
        // Fractions are 16.16 fixed point, with 65536 as the full track. Example: height 42 gives
        // a 40-pixel track, and start 16384 with end 49152 map to offsets 10 and 30, which is a
        // 20-pixel thumb.
        int trackHeight = height - 2;
        int startOffset = startFraction * trackHeight / 65536;
        int endOffset = endFraction * trackHeight / 65536;
        fillRectColor(graphics, 169, top + 1 + startOffset, 3, endOffset - startOffset, c4);
        // Single pixels in c5 mark the thumb's four corners, on columns 169 and 171.
        drawLineColor(graphics, 169, top + 1 + startOffset, 169, top + 1 + startOffset, c5);
        drawLineColor(graphics, 169, top + endOffset, 169, top + endOffset, c5);
        drawLineColor(graphics, 171, top + 1 + startOffset, 171, top + 1 + startOffset, c5);
        drawLineColor(graphics, 171, top + endOffset, 171, top + endOffset, c5);
    }

    // Draws a horizontal span with optional corner pixels offset vertically by depth.
    private static void drawHorizontalFrame(Graphics graphics, int x, int y, int width, int depth, int color) {
        // The span runs from x+1 to x+width-2, leaving the end columns for corner pixels placed
        // depth rows away; depth 0 omits them, and a negative depth puts them above.
        drawLineColor(graphics, x + 1, y, x + width - 2, y, color);
        if (depth != 0) {
            drawLineColor(graphics, x, y + depth, x, y + depth, color);
            drawLineColor(graphics, x + width - 1, y + depth, x + width - 1, y + depth, color);
        }
    }

    // Draws a vertical span with optional corner pixels offset horizontally by depth.
    private static void drawVerticalFrame(Graphics graphics, int x, int y, int height, int depth, int color) {
        // Same as drawHorizontalFrame with axes swapped: the span skips its end rows, and depth
        // shifts the end pixels sideways.
        drawLineColor(graphics, x, y + 1, x, y + height - 2, color);
        if (depth != 0) {
            drawLineColor(graphics, x + depth, y, x + depth, y, color);
            drawLineColor(graphics, x + depth, y + height - 1, x + depth, y + height - 1, color);
        }
    }

    // Builds a framed panel by drawing a multi-layer border and solid fill.
    private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height, int state) {
        // Four top rows, then the body, then three bottom rows use colorsE[0] to [8] from top to
        // bottom; depth 1 on top and -1 on the bottom puts corner pixels inward, which rounds the
        // corners.
        drawHorizontalFrame(graphics, x, y, width, 1, blendColor(colorsE[0], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + 1, width, 1, blendColor(colorsE[1], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + 2, width, 1, blendColor(colorsE[2], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + 3, width, 0, blendColor(colorsE[3], 0xF80303, state));
        int v1 = y + 4;
        // The body height is height minus 7 border rows minus the fieldHalfHeight band. Example:
        // height 30 and fieldHalfHeight 6 give body rows y+4 to y+20, the band y+21 to y+26, and
        // the bottom rows y+27 to y+29.
        int v2 = height - 7 - fieldHalfHeight;
        fillRectColor(graphics, x, v1, width, v2, blendColor(colorsE[4], 0xF80303, state));
        fillRectColor(graphics, x, v1 + v2, width, fieldHalfHeight, blendColor(colorsE[5], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + height - 3, width, 0, blendColor(colorsE[6], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + height - 2, width, -1, blendColor(colorsE[7], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + height - 1, width, -1, blendColor(colorsE[8], 0xF80303, state));
    }

    // Draws a label-value pair with centered vertical alignment.
    private static void drawLabelPair(Graphics graphics, int x, int y, int height, String label, String value, int color, int imgRegion, int font) {
        // Align 4 keeps x as the left edge; only align 1 in drawLabelRow centers the row.
        drawLabelRow(graphics, x, y, height, label, value, color, imgRegion, font, 4);
    }

    // Draws label text, a small bullet image, and value text in a row.
    private static int drawLabelRow(Graphics graphics, int x, int y, int height, String label, String value, int color, int imgRegion, int font, int align) {
        int loc_y = 0;
        graphics.setColor(color);
        // Sheet 23 supplies the bullet image, whose cell is centered vertically in the row while
        // both strings sit at the row's vertical midpoint.
        int img = ensureSheet(23);
        int w = getSheetCellWidth(img);
        loc_y = y + (height - getSheetCellHeight(img)) / 2;
        // Label, a 2-pixel gap, bullet, a 2-pixel gap and value make up the returned width.
        // Example: label 30, value 20 and bullet 8 give 62, and with align 1 x moves left by 31.
        int totalWidth = getStringWidth(font, label) + getStringWidth(font, value) + w + 4;
        if (align == 1) {
            x -= totalWidth / 2;
        }
        drawString(font, graphics, label, x, y + height / 2, 6);
        int ix = x + (getStringWidth(font, label) + 2);
        drawSheetCell(img, graphics, imgRegion, ix, loc_y);
        drawString(font, graphics, value, ix + (w + 2), y + height / 2, 6);

        return totalWidth;
    }

    // Draws a framed panel and renders a label-value pair inside.
    private static void drawFramedLabelPair(Graphics graphics, int x, int y, int width, int height, String label, String value, int state, int color, int imgRegion) {
        drawPanelFrame(graphics, x, y, width, height, state);
        // Text starts 3 pixels inside the frame's left edge and is centered on the panel height,
        // using font baseSize.
        drawLabelPair(graphics, x + 3, y, height, label, value, color, imgRegion, baseSize);
    }

    // Draws a captioned box with centered label text.
    private static void drawCaptionedBox(Graphics graphics, int x, int y, int width, int height, String label, int state, int textColor) {
        drawPanelFrame(graphics, x, y, width, height, state);
        graphics.setColor(textColor);
        // Anchor 3 is HCENTER|VCENTER in MIDP, which centers the label on the box midpoint.
        drawString(baseSize, graphics, label, x + width / 2, y + height / 2, 3);
    }

    // Draws text in a bordered box unless the fade state has reached 65536.
    private static void drawBoxedText(Graphics graphics, int loc_y, String text, int state) {
        // States at or above 65536 draw nothing. boxY goes in the width position and boxWidth in
        // the height position, with loc_y as the top.
        if (state < 65536) {
            drawCaptionedBox(graphics, boxX, loc_y, boxY, boxWidth, text, state, blendColor(0, 0xF80303, state));
        }
    }

    // Draws the middle span of a tab edge with its corner cells.
    private static void drawScrollTrack(int region, Graphics graphics, int x, int y, int width, boolean fOnTop, int margin) {
        // The fill runs between the two corner cells. Example: width 170, margin 30 and fieldWidth
        // 8 give a fill from x+38 spanning 94 pixels, with corner cells at x+30 and x+132.
        fillRectColor(graphics, x + margin + fieldWidth, y, width - margin * 2 - fieldWidth * 2, fieldHeight, 0xF80303);
        // Top edges use cells 1 then 0 and one border line on the first row; bottom edges use
        // cells 3 then 2 and two border rows at the bottom.
        if (fOnTop) {
            drawLineColor(graphics, x + margin + fieldWidth, y, x + width - margin - fieldWidth - 1, y, borderColors[0]);
            drawSheetCell(region, graphics, 1, x + margin, y);
            drawSheetCell(region, graphics, 0, x + width - margin - fieldWidth, y);
        } else {
            drawLineColor(graphics, x + margin + fieldWidth, y + fieldHeight - 1, x + width - margin - fieldWidth - 1, y + fieldHeight - 1, borderColors[2]);
            drawLineColor(graphics, x + margin + fieldWidth, y + fieldHeight, x + width - margin - fieldWidth - 1, y + fieldHeight, borderColors[3]);
            drawSheetCell(region, graphics, 3, x + margin, y);
            drawSheetCell(region, graphics, 2, x + width - margin - fieldWidth, y);
        }
    }

    // Draws the two end pieces of a tab edge with their corner cells.
    private static void drawArrowPanel(int region, Graphics graphics, int x, int y, int width, boolean fOnTop, int margin) {
        // Only the outer margins on both sides are filled; corner cells run the opposite way from
        // drawScrollTrack, 0 then 1 on top and 2 then 3 on the bottom.
        fillRectColor(graphics, x + 1, y, margin - 1, fieldHeight, 0xF80303);
        fillRectColor(graphics, x + width - margin, y, margin - 1, fieldHeight, 0xF80303);
        if (fOnTop) {
            drawLineColor(graphics, x, y + 1, x, y + fieldHeight, borderColors[1]);
            drawLineColor(graphics, x + width - 1, y + 1, x + width - 1, y + fieldHeight, borderColors[1]);
            drawLineColor(graphics, x + 1, y, x + margin - 1, y, borderColors[0]);
            drawLineColor(graphics, x + width - margin, y, x + width - 2, y, borderColors[0]);
            drawSheetCell(region, graphics, 0, x + margin, y);
            drawSheetCell(region, graphics, 1, x + width - margin - fieldWidth, y);
        } else {
            // The lower bottom row is inset one more pixel (x+2, and width-3 on the right), which
            // matches the rounded bottom of drawTabPanel.
            drawLineColor(graphics, x, y, x, y + fieldHeight - 2, borderColors[1]);
            drawLineColor(graphics, x + width - 1, y, x + width - 1, y + fieldHeight - 2, borderColors[1]);
            drawLineColor(graphics, x + 1, y + fieldHeight - 1, x + margin - 1, y + fieldHeight - 1, borderColors[2]);
            drawLineColor(graphics, x + 2, y + fieldHeight, x + margin - 1, y + fieldHeight, borderColors[3]);
            drawLineColor(graphics, x + width - margin, y + fieldHeight - 1, x + width - 2, y + fieldHeight - 1, borderColors[2]);
            drawLineColor(graphics, x + width - margin, y + fieldHeight, x + width - 3, y + fieldHeight, borderColors[3]);
            drawSheetCell(region, graphics, 2, x + margin, y);
            drawSheetCell(region, graphics, 3, x + width - margin - fieldWidth, y);
        }
    }

    // Draws a wide panel by reusing the tab panel layout with fixed x and width.
    private static void drawWidePanel(Graphics graphics, int x, int y, int width, int height, int flags) {
        // Only y, height and flags are forwarded; x is fixed at 3 and width at 170, covering
        // columns 3 to 172, and the margin is never centered.
        drawTabPanel(graphics, 3, y, 170, height, flags, false);
    }

    // Draws a tabbed panel with top/bottom controls and a fixed border style.
    private static void drawTabPanel(Graphics graphics, int x, int y, int width, int height, int flags, boolean fCentered) {
        // Sheet 21 holds the corner cells shared by both edge helpers.
        int img = ensureSheet(21);
        // A height of 0 or less skips the body and draws only the edge pieces; the second bottom
        // row is inset by 2, which rounds the lower corners.
        if (height > 0) {
            fillRectColor(graphics, x + 1, y + 1, width - 2, height - 3, 0xF80303);
            drawLineColor(graphics, x + 1, y, x + width - 2, y, borderColors[0]);
            drawLineColor(graphics, x + width - 1, y + 1, x + width - 1, y + height - 3, borderColors[1]);
            drawLineColor(graphics, x, y + 1, x, y + height - 3, borderColors[1]);
            drawLineColor(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, borderColors[2]);
            drawLineColor(graphics, x + 2, y + height - 1, x + width - 3, y + height - 1, borderColors[3]);
        }
        // Centering shrinks the top margin to (width - 2*fieldHeight - scoreIndex)/2, clamped to
        // 0..30. Example: width 170 and fieldHeight 10 give 30 when scoreIndex is 90 and 20 when
        // it is 110; the bottom edge always uses 30.
        int margin = 30;
        if (fCentered) {
            margin = min(max(0, (width - 2 * fieldHeight - scoreIndex) / 2), 30);
        }
        // Bit 4 wins over bit 2 on the top, and 0x10 over 8 on the bottom. Top pieces start
        // fieldHeight-1 rows above y, so they overlap the body's top row; bottom pieces overlap
        // its last two rows.
        if ((flags & 4) != 0) {
            drawArrowPanel(img, graphics, x, y - fieldHeight + 1, width, true, margin);
        } else if ((flags & 2) != 0) {
            drawScrollTrack(img, graphics, x, y - fieldHeight + 1, width, true, margin);
        }
        if ((flags & 0x10) != 0) {
            drawArrowPanel(img, graphics, x, y + height - 2, width, false, 30);
        } else if ((flags & 8) != 0) {
            drawScrollTrack(img, graphics, x, y + height - 2, width, false, 30);
        }
    }

    // Draws a triangle growing one pixel per column, with an end cap unless it is solid.
    private static void drawRuler(Graphics graphics, int x, int step, int centerY, int length, boolean fUseLight, int stateColor) {
        // Light mode uses one color, blended with 0, for both outline and interior. Otherwise
        // colorsA[1] outlines, colorsA[2] fills and colorsA[3] caps.
        int c1 = 0;
        int c2 = 0;
        if (fUseLight) {
            int color = blendColor(colorsA[0], 0, stateColor);
            c2 = color;
            c1 = color;
        } else {
            c1 = blendColor(colorsA[1], 0xF80303, stateColor);
            c2 = blendColor(colorsA[2], 0xF80303, stateColor);
        }
        // Column i spans centerY-i to centerY+i, so there are length/2+1 columns, and a negative
        // step draws leftward. Example: length 6 gives columns 1, 3, 5 and 7 tall, then a 7-pixel
        // cap at the next x.
        for (int i = 0; i <= length / 2; ++i) {
            drawLineColor(graphics, x, centerY - i, x, centerY + i, c1);
            if (i > 0) {
                drawLineColor(graphics, x, centerY - i + 1, x, centerY + i - 1, c2);
            }
            x += step;
        }
        if (!fUseLight) {
            drawLineColor(graphics, x, centerY - length / 2, x, centerY + length / 2, blendColor(colorsA[3], 0xF80303, stateColor));
        }
    }

    // Screen height left between the bottom bar and the padded top area.
    private static int getContentHeight() {
        // 206 minus bottomMargin, bottomPad and two 3-pixel gaps. Example: bottomMargin 20 and
        // bottomPad 14 give 206-20-20 = 166.
        return 206 - bottomMargin - (3 + bottomPad + 3);
    }

    // Takes the highest free slot for the given type; returns -1 if none is free.
    private static int allocSlot(int type) {
        // The pre-decrement scans 10 down to 0, so the highest free slot wins; when none is free,
        // the loop ends with i at -1, which is returned. childIndex is not reset here.
        int i = 11;
        while (--i >= 0) {
            if (commandTypes[i] != 0) {
                continue;
            }
            commandTypes[i] = type;
            commandArgs[i] = -1;
            break;
        }
        return i;
    }

    // Releases a slot, first releasing the child slot of a type 3 entry.
    private static void freeSlot(int slot) {
        // Type 3 children are freed first and recursively, so a chain goes down together;
        // commandArgs is left as is, because allocSlot overwrites it on reuse.
        if (commandTypes[slot] == 3 && childIndex[slot] != -1) {
            freeSlot(childIndex[slot]);
            childIndex[slot] = -1;
        }
        commandTypes[slot] = 0;
    }

}
