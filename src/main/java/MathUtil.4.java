/*
 * Reads a binary track description into parallel static arrays, answers geometry queries against
 * them, and builds the menu and result screens from the shared strings table. loadTrack reads
 * groups of values, then elements with two bounds each, then sections that list element indices,
 * then positioned slots. It then sorts the slots by position and adjusts the colour values. The
 * section and slot queries index those arrays directly, so loadTrack must complete before any of
 * them runs. Each screen builder follows one sequence: allocate a text box, open or create a
 * panel, fill it, link box and panel with setSlotTimer, set slot values, then activate.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so one track and one set of screens exist at a time, and any method sees
 * whatever the last loadTrack or builder call left behind.
 */
public class MathUtil extends MIDlet
{

    /**
     * Fixed indices into this table are read by every builder and by getLabel2Text, so it must be
     * filled before any screen is built.
     */
    private static String[] strings = null;
    private static int[][] trackPalette;
    private static int[] solvednum;
    private static int[] bestTimes;
    private static int scoreCount;
    private static int resources_roadincolor;
    private static int playerTrackIndex;
    private static int[] playSoundEffect3;
    private static int autoRank;
    private static int[] checklight;
    private static int[] calibrationbitmap;
    public static int[] splineRanges;
    private static int[] scaleDivisor;
    private static int[] lastMoveX;
    private static int[] tracktype;
    private static int x;
    private static int kmSpeed;
    private static int[] divindex_raceboard;
    private static int[][] calibrationtext;
    private static Random random;
    private static int freeSlot;
    private static byte[] driftSmoke;
    private static int[] stoppedSlot;
    private static int[] drawPositionY;
    private static int[] startBoostIndex;
    private static byte[] forceFeedbackTimer;
    private static byte[] engineIdleTimer;
    private static int[] doubleTapTimer;
    /**
     * findNearbySegments reads [type][0] as the full width of a generated type-0 slot, halved to
     * get its extent either side of the centre.
     */
    private static final int[][] resetCounters;
    private static int currentEntry;
    public static int cupLevel;
    public static Racer[] actors;
    private static String playerName;
    public static int trackLength;
    private static int autoRankIndex;
    private static int[] rankHeader;
    private static int[] actorState;
    private static int[][] pitchOffsets;
    private static int[] progressDivisor;
    private static int currentTrack;
    private static int racerNumber;
    private static int playerRank;
    private static int cornerRadius;
    public static int onScreenMessage;
    public static int replaySpeedZoom;
    private static int showLanguageItems;
    private static boolean showCaret;
    /**
     * Indexed by currentEntry in openMenuItem to find the panel id to deactivate.
     */
    private static final int[] ENTRY_MENU_STACK;
    private static int playSoundEffect;
    private static int keyCountervar;
    private static int driftPointArrayOffset;
    private static int rankViewOffsetY;
    private static int carRotationAngleMax;
    private static int playSoundEffect1;
    private static final int[] MENU_SETTINGS_ITEMS;
    private static final int[] MENU_LAYOUT_DATA;
    private static final int[] MENU_LAYOUT_WORK_2;
    private static int settingsList;
    private static int pageIndexCredits;
    private static int scoreA;
    private static int soundMenuSelection;
    private static int keyCountercount;
    private static int pageIndex;
    private static int inCorner;
    private static int offsetX;
    private static int saveTimer;
    private static int[] skinColors;
    private static int[] playerTrackDriftPoint;
    private static int[] menuFlags;
    private static String nameText;
    private static int scrollRow;
    private static int blinkTimer2;
    private static int caretPos2;
    private static boolean needzuan;
    private static int infoX;
    private static int defaultIndex;
    private static boolean caretVisible;
    private static int textAreaLeft;
    private static final int textFontId;

    /**
     * Builds a 17-entry array from strings 113 to 129 on every call and returns entry i, so i
     * outside 0 to 16 throws ArrayIndexOutOfBoundsException.
     */
    private static String getLabel2Text(int i)
    {
        return (new String[] {
            strings[113], strings[114], strings[115], strings[116], strings[117], strings[118], strings[119], strings[120], strings[121], strings[122],
            strings[123], strings[124], strings[125], strings[126], strings[127], strings[128], strings[129]
        })[i];
    }

    /**
     * The reads below define the stream layout and must stay in this exact order: track index,
     * colour groups, elements, sections, then slots; any misalignment corrupts every later field.
     */
    private static void loadTrack(DataInputStream inputstream)
        throws IOException
    {
        currentTrack = inputstream.readInt();
        divindex_raceboard = new int[kmSpeed = inputstream.readInt()];
        calibrationtext = new int[kmSpeed][];
        for(int i = 0; i < divindex_raceboard.length; i++)
        {
            divindex_raceboard[i] = inputstream.readInt();
            calibrationtext[i] = new int[inputstream.readInt()];
            // Each value has its top byte forced to 0xff as it is stored.
            for(int j = 0; j < calibrationtext[i].length; j++)
                calibrationtext[i][j] = inputstream.readInt() | 0xff000000;

        }

        // Element tables are sized from one count, so checklight, calibrationbitmap, scaleDivisor,
        // lastMoveX and tracktype share an index; splineRanges holds two bounds per element at 2k
        // and 2k+1.
        checklight = new int[autoRank = inputstream.readInt()];
        calibrationbitmap = new int[autoRank];
        splineRanges = new int[2 * autoRank];
        scaleDivisor = new int[autoRank];
        lastMoveX = new int[autoRank];
        tracktype = new int[autoRank];
        for(int k = 0; k < autoRank; k++)
        {
            checklight[k] = inputstream.readUnsignedByte();
            calibrationbitmap[k] = inputstream.readUnsignedByte();
            // Kind-0 elements carry separate lower and upper bounds plus a value kept in
            // lastMoveX. Other kinds read a single value into both bounds and leave lastMoveX at
            // 0.
            if(checklight[k] == 0)
            {
                splineRanges[k * 2] = inputstream.readInt();
                splineRanges[k * 2 + 1] = inputstream.readInt();
                lastMoveX[k] = inputstream.readInt();
            } else
            {
                splineRanges[k * 2] = splineRanges[k * 2 + 1] = inputstream.readInt();
            }
            scaleDivisor[k] = inputstream.readInt();
            tracktype[k] = inputstream.readUnsignedByte();
        }

        // Sections must come after elements, because each section's entries index tracktype and
        // splineRanges while they are being read.
        rankHeader = new int[autoRankIndex = inputstream.readInt()];
        actorState = new int[autoRankIndex];
        pitchOffsets = new int[autoRankIndex][];
        progressDivisor = new int[autoRankIndex];
        boolean markerPending = false;
        for(int l = 0; l < autoRankIndex; l++)
        {
            // The flag raised in the entry loop is handled only when the next section starts, so a
            // flagged element in the last section never updates replaySpeedZoom.
            if(markerPending)
            {
                replaySpeedZoom = (rankHeader[l - 1] + rankHeader[l]) / 2;
                markerPending = false;
            }
            rankHeader[l] = inputstream.readInt();
            actorState[l] = inputstream.readInt();
            pitchOffsets[l] = new int[inputstream.readUnsignedByte()];
            for(int i1 = 0; i1 < pitchOffsets[l].length; i1++)
            {
                int j1 = inputstream.readUnsignedByte();
                pitchOffsets[l][i1] = j1;
                // Bit 0 of the element's flag sets onScreenMessage to the midpoint of its bounds.
                // For example, bounds 100 and 300 give 200, and the last flagged element read
                // wins.
                if((tracktype[pitchOffsets[l][i1]] & 1) != 0)
                {
                    onScreenMessage = (splineRanges[j1 * 2] + splineRanges[j1 * 2 + 1]) / 2;
                    markerPending = true;
                }
            }

            // progressDivisor is a running total: section 0 starts at 0, and each later section
            // subtracts a product of its distance from the previous start and the sum of both
            // sections' actorState values.
            if(l == 0)
                progressDivisor[0] = 0;
            else
                progressDivisor[l] = progressDivisor[l - 1] - multiplyFixed(multiplyFixed(6553, rankHeader[l] - rankHeader[l - 1]), actorState[l] + actorState[l - 1]);
        }

        // The last section start becomes the wrap length, so every wrapped position is below it
        // and findSection's forward scan always stops. With zero sections this line throws.
        trackLength = rankHeader[autoRankIndex - 1];
        // The fixed seed makes the random placement of generated slots identical on every load of
        // the same data.
        random.setSeed(1138L);
        driftSmoke = new byte[freeSlot = inputstream.readInt()];
        stoppedSlot = new int[2 * freeSlot];
        drawPositionY = new int[2 * freeSlot];
        startBoostIndex = new int[freeSlot];
        forceFeedbackTimer = new byte[freeSlot];
        engineIdleTimer = new byte[freeSlot];
        doubleTapTimer = new int[freeSlot];
        for(int j1 = 0; j1 < freeSlot; j1++)
        {
            driftSmoke[j1] = inputstream.readByte();
            // A type-0 record expands into byte1 slots at consecutive indices. Only the first gets
            // a type byte read, and the rest keep 0 from the new array, so all of them are type 0.
            if(driftSmoke[j1] == 0)
            {
                // a type-0 entry expands into a group of consecutive generated slots
                int l1 = inputstream.readInt();
                int j2 = inputstream.readInt();
                int k2 = inputstream.readByte();
                byte byte1 = inputstream.readByte();
                int l2 = inputstream.readInt();
                int j3 = inputstream.readInt();
                byte byte2 = inputstream.readByte();
                byte byte3 = inputstream.readByte();
                // i3 runs from byte1-1 down to 0. With mode 1 each position is random in l1..j2.
                // Otherwise positions are evenly spaced: l1=0, j2=90, byte1=4 gives 90, 60, 30, 0.
                // A count of 1 places the slot at l1.
                for(int i3 = byte1; --i3 >= 0;)
                {
                    if(k2 == 1)
                        startBoostIndex[j1] = randomRange(random, l1, j2 + 1);
                    else
                    if(byte1 > 1)
                        startBoostIndex[j1] = l1 + (i3 * (j2 - l1)) / (byte1 - 1);
                    else
                        startBoostIndex[j1] = l1;
                    // Only the first value of the pair is set, randomly in l2-j3..l2+j3 inclusive.
                    // Generated slots leave the second value and drawPositionY at 0.
                    stoppedSlot[j1 * 2] = randomRange(random, l2 - j3, l2 + j3 + 1);
                    forceFeedbackTimer[j1] = byte2;
                    engineIdleTimer[j1] = byte3;
                    j1++;
                }

                // Cancels the last j1++ because the outer loop increments again. With a zero count
                // nothing is filled and the next record reuses this index.
                j1--;
            } else
            {
                // Explicit slots read their position, both pair values, both drawPositionY values,
                // and one value with its top byte forced to 0xff.
                startBoostIndex[j1] = inputstream.readInt();
                stoppedSlot[j1 * 2] = inputstream.readInt();
                stoppedSlot[j1 * 2 + 1] = inputstream.readInt();
                drawPositionY[j1 * 2] = inputstream.readInt();
                drawPositionY[j1 * 2 + 1] = inputstream.readInt();
                doubleTapTimer[j1] = inputstream.readInt() | 0xff000000;
            }
        }

        // bubble sort of all slots by position
        for(int k1 = 1; k1 < freeSlot; k1++)
        {
            // flag stays true only when a pass makes no swap, which ends the sort early. Every
            // parallel array is swapped together, moving pair arrays by two, so each slot's fields
            // stay aligned. findNearbySegments relies on this order.
            boolean flag = true;
            for(int i2 = 0; i2 < freeSlot - k1; i2++)
            {
                // The strict comparison leaves equal positions in their read order.
                if(startBoostIndex[i2] > startBoostIndex[i2 + 1])
                {
                    flag = false;
                    int j1_1 = startBoostIndex[i2];
                    startBoostIndex[i2] = startBoostIndex[i2 + 1];
                    startBoostIndex[i2 + 1] = j1_1;
                    j1_1 = stoppedSlot[i2 * 2];
                    stoppedSlot[i2 * 2] = stoppedSlot[i2 * 2 + 2];
                    stoppedSlot[i2 * 2 + 2] = j1_1;
                    j1_1 = stoppedSlot[i2 * 2 + 1];
                    stoppedSlot[i2 * 2 + 1] = stoppedSlot[i2 * 2 + 3];
                    stoppedSlot[i2 * 2 + 3] = j1_1;
                    j1_1 = drawPositionY[i2 * 2];
                    drawPositionY[i2 * 2] = drawPositionY[i2 * 2 + 2];
                    drawPositionY[i2 * 2 + 2] = j1_1;
                    j1_1 = drawPositionY[i2 * 2 + 1];
                    drawPositionY[i2 * 2 + 1] = drawPositionY[i2 * 2 + 3];
                    drawPositionY[i2 * 2 + 3] = j1_1;
                    byte byte0 = driftSmoke[i2];
                    driftSmoke[i2] = driftSmoke[i2 + 1];
                    driftSmoke[i2 + 1] = byte0;
                    byte0 = forceFeedbackTimer[i2];
                    forceFeedbackTimer[i2] = forceFeedbackTimer[i2 + 1];
                    forceFeedbackTimer[i2 + 1] = byte0;
                    byte0 = engineIdleTimer[i2];
                    engineIdleTimer[i2] = engineIdleTimer[i2 + 1];
                    engineIdleTimer[i2 + 1] = byte0;
                    j1_1 = doubleTapTimer[i2];
                    doubleTapTimer[i2] = doubleTapTimer[i2 + 1];
                    doubleTapTimer[i2 + 1] = j1_1;
                }
            }

            if(flag)
                break;
        }

        // Each track uses row currentTrack*2 of trackPalette, and the first three values of that
        // row are used.
        int i = currentTrack * 2;
        // Mode 1 uses the palette values unchanged. Otherwise every group value and the three
        // palette values pass through oo360ify with 80 for mode 2 and 120 for any other mode. The
        // group values are overwritten in place.
        if(showLanguageItems == 1)
        {
            racerNumber = trackPalette[i][0];
            playerRank = trackPalette[i][1];
            cornerRadius = trackPalette[i][2];
        } else
        {
            int k3 = showLanguageItems == 2 ? 80 : 120;
            for(int i2 = kmSpeed; --i2 >= 0;)
            {
                for(int i4 = calibrationtext[i2].length; --i4 >= 0; calibrationtext[i2][i4] = oo360ify(calibrationtext[i2][i4], k3));
            }

            racerNumber = oo360ify(trackPalette[i][0], k3);
            playerRank = oo360ify(trackPalette[i][1], k3);
            cornerRadius = oo360ify(trackPalette[i][2], k3);
        }
    }

    /**
     * Java division truncates toward zero, so negative positions subtract one. With trackLength
     * 1000, -1 gives -1 and -1500 gives -2.
     */
    private static int getLapIndex(int i)
    {
        if(i >= 0)
            return i / trackLength;
        else
            return i / trackLength - 1;
    }

    /**
     * The hint j skips the scan from 0 when the wrapped position is at or past that section's
     * start. With starts {0,100,250,400}, i=260 and j=1, the scan moves to 2 and stops because 400
     * > 260.
     */
    public static int findSection(int i, int j)
    {
        i = modPositive(i, 0, trackLength);
        int k = i >= rankHeader[j] ? j : 0;
        for(; rankHeader[k + 1] <= i; k++);
        return k;
    }

    /**
     * findSection never returns the last index, so the modulo only guards the wrap. interpolate
     * receives both section starts, their actorState values and the position.
     */
    public static int interpolateHeight(int i, int j)
    {
        i = modPositive(i, 0, trackLength);
        int k = findSection(i, j);
        int l = (k + 1) % autoRankIndex;
        return interpolate(rankHeader[k], rankHeader[l], actorState[k], actorState[l], i);
    }

    /**
     * j is divided by 12 with truncation before the fixed multiply, so j below 12 contributes 0.
     */
    private static int adjustBrightness(int i, int j)
    {
        return multiplyFixed(j / 12, squareFixed(i));
    }

    /**
     * When the next section has the same number of entries and entry l refers to a different
     * element, the lower bound is blended between the two sections by position. Otherwise the
     * element's own bound is returned. i must not be the last section, because i+1 is read.
     */
    private static int getLeftEdge(int i, int j, int l)
    {
        int ai[] = pitchOffsets[i];
        int ai1[] = pitchOffsets[i + 1];
        if(ai.length == ai1.length && ai[l] != ai1[l])
            return interpolate(rankHeader[i], rankHeader[i + 1], splineRanges[ai[l] * 2], splineRanges[ai1[l] * 2], modPositive(j, 0, trackLength));
        else
            return splineRanges[ai[l] * 2];
    }

    /**
     * Mirrors getLeftEdge for the upper bound stored at index 2k+1.
     */
    private static int getRightEdge(int i, int j, int l)
    {
        int ai[] = pitchOffsets[i];
        int ai1[] = pitchOffsets[i + 1];
        if(ai.length == ai1.length && ai[l] != ai1[l])
            return interpolate(rankHeader[i], rankHeader[i + 1], splineRanges[ai[l] * 2 + 1], splineRanges[ai1[l] * 2 + 1], modPositive(j, 0, trackLength));
        else
            return splineRanges[ai[l] * 2 + 1];
    }

    /**
     * Scans section i's entries from last to first, considers only kind-0 elements, and returns
     * lastMoveX of the first whose blended bounds contain j inclusively. Later entries therefore
     * take priority, and the result is 0 when none match.
     */
    public static int getSectionBonus(int i, int j, int l)
    {
        int ai[] = pitchOffsets[i];
        for(int i1 = ai.length - 1; i1 >= 0; i1--)
            if(checklight[ai[i1]] == 0)
            {
                int j1 = getLeftEdge(i, l, i1);
                int k1 = getRightEdge(i, l, i1);
                if(j1 <= j && k1 >= j)
                    return lastMoveX[ai[i1]];
            }

        return 0;
    }

    /**
     * Same scan as getSectionBonus, but it returns the element's whole tracktype flag byte.
     */
    public static int getSectionFlag(int i, int j, int k)
    {
        int ai[] = pitchOffsets[i];
        for(int l = ai.length; --l >= 0;)
            if(checklight[ai[l]] == 0)
            {
                int i1 = getLeftEdge(i, k, l);
                int j1 = getRightEdge(i, k, l);
                if(i1 <= j && j1 >= j)
                    return tracktype[ai[l]];
            }

        return 0;
    }

    /**
     * Checks kind-1 elements in forward order and returns on the first hit. If the edge at j1 is
     * beyond i1, it returns i2-l when l passes the edge at i. For example, edge 70 and l=90 give
     * -20. Otherwise it returns the positive push i2-j when j is below that edge.
     */
    private static int getCollisionOffset(int i, int j, int l, int i1, int j1, int k1)
    {
        int ai[] = pitchOffsets[k1];
        for(int l1 = 0; l1 < ai.length; l1++)
            if(checklight[ai[l1]] == 1)
            {
                int i2 = getLeftEdge(k1, i, l1);
                int j2 = getLeftEdge(k1, j1, l1);
                if(j2 > i1)
                {
                    if(l > i2)
                        return i2 - l;
                } else
                if(j < i2)
                    return i2 - j;
            }

        return 0;
    }

    /**
     * Evaluates both positions l and k and keeps the offset with the larger magnitude. Ties return
     * the value computed for k.
     */
    public static int getMaxOffset(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int l1 = getCollisionOffset(l, i, j, i1, j1, k1);
        int i2 = getCollisionOffset(k, i, j, i1, j1, k1);
        if(abs(l1) > abs(i2))
            return l1;
        else
            return i2;
    }

    /**
     * Uses entry 1 of section l, so every section queried needs at least two entries. With bounds
     * 10 and 200, a span starting at 5 returns 5, and a span ending at 210 returns -10.
     */
    public static int getBoundaryOffset(int i, int j, int k, int l)
    {
        int i1 = getLeftEdge(l, k, 1);
        int j1 = getRightEdge(l, k, 1);
        if(i < i1)
            return i1 - i;
        if(j > j1)
            return j1 - j;
        else
            return 0;
    }

    /**
     * k1 is half of width i1, and the band runs from the smaller of k and l minus k1 to the larger
     * plus k1. The scan starts after the index findSegment returns and stops at the first sorted
     * slot positioned beyond j.
     */
    public static int[] findNearbySegments(int i, int j, int k, int l, int i1, int j1)
    {
        i = modPositive(i, 0, trackLength);
        j = modPositive(j, 0, trackLength);
        int k1 = i1 / 2;
        int l1 = min(k - k1, l - k1);
        int k2 = max(k + k1, l + k1);
        int l2 = findSegment(i, j1);
        for(int i3 = l2 + 1; i3 < freeSlot && startBoostIndex[i3] <= j; i3++)
        {
            if(driftSmoke[i3] == 1 && drawPositionY[i3 * 2] > 0)
                continue;
            int l3 = i3;
            int ai[] = new int[2];
            // Type-1 extents come from the stored pair; type-0 extents are centred on the first
            // pair value. Any other type leaves {0,0}, which overlaps only a band that contains 0.
            if(driftSmoke[l3] == 1)
            {
                ai[0] = stoppedSlot[l3 * 2];
                ai[1] = stoppedSlot[l3 * 2 + 1];
            } else
            if(driftSmoke[l3] == 0)
            {
                byte byte0 = forceFeedbackTimer[l3];
                int j3 = resetCounters[byte0][0] / 2;
                ai[0] = stoppedSlot[l3 * 2] - j3;
                ai[1] = stoppedSlot[l3 * 2] + j3;
            }
            if(ai[0] <= k2 && ai[1] >= l1)
            {
                // i4 is how far the slot's start lies inside the band's end, and l4 is how far its
                // end lies past the band's start. For band 40..100 and slot 90..150, i4=-10 and
                // l4=110, so the shallower side wins and {-10,0,l2} is returned.
                int i4 = ai[0] - k2;
                int l4 = ai[1] - l1;
                if(-i4 < l4)
                {
                    // An overlap deeper than half the width returns the full width and the slot's
                    // distance from j, which is zero or negative because only slots up to j are
                    // scanned.
                    if(-i4 > k1)
                        return (new int[] {
                            i1, startBoostIndex[i3] - j, l2
                        });
                    else
                        return (new int[] {
                            i4, 0, l2
                        });
                }
                if(l4 > k1)
                    return (new int[] {
                        i1, startBoostIndex[i3] - j, l2
                    });
                else
                    return (new int[] {
                        l4, 0, l2
                    });
            }
        }

        // With no overlap only the start index is meaningful, so the caller can reuse it as the
        // next hint.
        return (new int[] {
            0, 0, l2
        });
    }

    /**
     * Requires the flag to equal 2 exactly, unlike the bit-0 test in loadTrack, and returns the
     * element index itself, not the entry position.
     */
    public static int findCheckpoint(int i, int j)
    {
        for(int k = 0; k < pitchOffsets[i].length; k++)
            if(tracktype[pitchOffsets[i][k]] == 2)
                return pitchOffsets[i][k];

        return -1;
    }

    public static int abs(int i)
    {
        if(i < 0)
            return -i;
        else
            return i;
    }

    public static int min(int i, int j)
    {
        return i >= j ? j : i;
    }

    public static int max(int i, int j)
    {
        return i <= j ? j : i;
    }

    /**
     * For positive k the result lies in 0..k-1. For example, -50 with k=400 gives 350. k=0 throws
     * ArithmeticException.
     */
    public static int modPositive(int i, int j, int k)
    {
        if((i %= k) >= 0)
            return i;
        else
            return i + k;
    }

    /**
     * Expects j <= k; otherwise any i below j returns j even though it exceeds k.
     */
    public static int clamp(int i, int j, int k)
    {
        if(i < j)
            return j;
        if(i > k)
            return k;
        else
            return i;
    }

    public static boolean isInRange(int i, int j, int k)
    {
        return i >= j && i <= k;
    }

    /**
     * Returns i up to j-1: i=10, j=15 gives 10 to 14. nextInt() % (j-i) lies strictly between
     * -(j-i) and j-i, and abs folds it into range. j equal to i throws ArithmeticException.
     */
    public static int randomRange(Random random1, int i, int j)
    {
        return i + abs(random1.nextInt() % (j - i));
    }

    /**
     * Snapshots racer 0's fields and the current playSoundEffect into separate statics, so later
     * changes to the racer do not affect these copies.
     */
    private static void loadPlayerState()
    {
        Racer racer = actors[0];
        driftPointArrayOffset = racer.driftPoint;
        rankViewOffsetY = racer.viewY;
        carRotationAngleMax = racer.rotation - 655360;
        playSoundEffect1 = playSoundEffect;
    }

    /**
     * Acts only in state 9, so repeated calls after the switch to 10 do not reset keyCountervar.
     */
    public static void startSummary()
    {
        if(playSoundEffect == 9)
        {
            playSoundEffect = 10;
            keyCountervar = cupLevel + 400;
        }
    }

    /**
     * Closes the panel recorded for currentEntry before activating a newly created one.
     */
    private static void openMenuItem(int i)
    {
        int j = currentEntry;
        deactivate(ENTRY_MENU_STACK[j]);
        activate(newPanel(), 1);
    }

    /**
     * Restores the last selection from pageIndex, so that value must stay below the four options
     * shown.
     */
    private static void buildLevelMenu(int i)
    {
        String as[] = {
            strings[24], strings[25], strings[26], strings[27]
        };
        int j = 0 + 20;
        int k = allocTextBox(20, null, null, -1);
        keyCountercount = openScreen(20);
        showOptions(k, as, MENU_LAYOUT_WORK_2);
        setSelected(keyCountercount, pageIndex);
        setSlotTimer(k, keyCountercount);
        setSlotValue(k, 1, 1);
        activate(k, i);
    }

    /**
     * Panel 61 is deactivated first. Five labels are copied with the first five ids of
     * MENU_SETTINGS_ITEMS into arrays sized by that constant, so it needs at least five entries,
     * and any extra slots stay null or 0.
     */
    private static void buildSettingsMenu(int i)
    {
        deactivate(61);
        String as[] = {
            strings[29], strings[25], strings[26], strings[30], strings[31]
        };
        int j = 0 + 2;
        int k1 = allocTextBox(2, null, null, -1);
        settingsList = openScreen(2);
        layoutRows(true);
        String as1[] = new String[MENU_SETTINGS_ITEMS.length];
        int ai[] = new int[MENU_SETTINGS_ITEMS.length];
        int k = 0;
        for(int l = 0; l < as.length; l++)
        {
            as1[k] = as[l];
            ai[k] = MENU_SETTINGS_ITEMS[l];
            k++;
        }

        showOptions(settingsList, as1, ai);
        setSelected(settingsList, pageIndexCredits);
        setSlotTimer(k1, settingsList);
        setSlotValue(k1, 1, 15);
        activate(k1, i);
    }

    private static void buildSoundMenu(int i)
    {
        int j = 0 + 3;
        int k = allocTextBox(3, null, null, -1);
        String as[] = {
            strings[32], strings[33], strings[34]
        };
        // Availability flags are listed in label order, which is why the isUnlocked arguments run
        // 0, 2, 1.
        boolean aflag[] = {
            isUnlocked(0), isUnlocked(2), isUnlocked(1)
        };
        scoreA = openScreen(3);
        layoutRows(true);
        setItems(scoreA, as, MENU_LAYOUT_DATA, aflag);
        setSelected(scoreA, soundMenuSelection);
        setSlotTimer(k, scoreA);
        setSlotValue(k, 1, 1);
        activate(k, i);
    }

    /**
     * The dialog is prefilled with the stored name, or with an empty string when none is set.
     */
    private static void buildNameMenu(int i)
    {
        String s = strings[35];
        int j = 0 + 4;
        int k = allocTextBox(4, s, null, -1);
        if(playerName != null)
        {
            String s1 = playerName;
            String s2 = strings[36];
            int l = 4;
            int i1 = showDialog(7, s1, 4, s2);
            setSlotTimer(k, i1);
        } else
        {
            String s3 = strings[36];
            int i2 = 4;
            int j2 = showDialog(7, "", 4, s3);
            setSlotTimer(k, j2);
        }
        activate(k, i);
    }

    /**
     * Eleven options use ids 150 to 160, one per index given to getLabel.
     */
    private static void buildRankMenu(int i)
    {
        String s = strings[37];
        int j = 0 + 5;
        int k = allocTextBox(5, s, null, -1);
        int l = openScreen(5);
        String as[] = new String[11];
        int ai[] = new int[11];
        for(int i1 = 11; --i1 >= 0;)
        {
            as[i1] = getLabel(i1);
            ai[i1] = i1 + 150;
        }

        showOptions(l, as, ai);
        setSlotTimer(k, l);
        setSlotValue(k, 1, 6);
        activate(k, i);
    }

    /**
     * Seventeen rows show numbers "1" to "17", use ids 100 to 116, and are flagged when solvednum
     * for that index equals 1.
     */
    private static void buildLapScreen(int i)
    {
        String s = strings[38];
        int j = 0 + 6;
        int k = allocTextBox(6, s, null, -1);
        int l = openScreen(6);
        String as[] = new String[17];
        String as1[] = new String[17];
        int ai[] = new int[17];
        int ai1[] = new int[17];
        boolean aflag[] = new boolean[17];
        for(int i1 = 17; --i1 >= 0;)
        {
            as[i1] = getLabel2Text(i1);
            as1[i1] = Integer.toString(i1 + 1);
            ai1[i1] = i1;
            ai[i1] = i1 + 100;
            aflag[i1] = solvednum[i1] == 1;
        }

        setItemData(l, as, ai, aflag, as1, ai1);
        setSlotTimer(k, l);
        setSlotValue(k, 1, 1);
        activate(k, i);
    }

    /**
     * playerTrackIndex selects both the title and the description, so it must be 0 to 16. A best
     * time of 0 is shown as "--:--.--".
     */
    private static void buildResultScreen(int i)
    {
        int j = playerTrackIndex;
        int k = allocTextBox(7, getLabel2Text(j), Integer.toString(j + 1), j);
        String s = new StringBuffer().append((new String[] {
            strings[96], strings[97], strings[98], strings[99], strings[100], strings[101], strings[102], strings[103], strings[104],
            strings[105], strings[106], strings[107], strings[108], strings[109], strings[110], strings[111], strings[112]
        })[j]).append("<c000000>\n\n").append(strings[39]).append(" ").append(bestTimes[j] != 0 ? formatTime(bestTimes[j]) : "--:--.--").toString();
        int l = showLanguageItems;
        int i1 = 4;
        boolean flag = showCaret;
        int j1 = l;
        String s1 = s;
        int i2 = createTextPanel(10);
        nameText = s1;
        defaultIndex = j1;
        caretVisible = flag;
        caretPos2 = i1;
        infoX = 44;
        blinkTimer2 = 0;
        scrollRow = 0;
        // The text area height is reduced by 10, then 6, then 8 plus the larger of the sheet cell
        // height and the font height.
        textAreaLeft = getContentHeight();
        int l1 = getSheetCellHeight(ensureSheet(27));
        int j2 = getFontHeight(textFontId);
        int k2 = max(l1, j2);
        textAreaLeft -= 10;
        textAreaLeft -= 6;
        textAreaLeft -= 8 + k2;
        layoutText(nameText, 152, textAreaLeft, caretPos2);
        // When laid-out text exceeds the visible area it is laid out again at width 147, so the
        // scrolling layout is 5 narrower than 152.
        needzuan = visibleScroll() < maxScroll();
        if(needzuan)
            layoutText(nameText, 147, textAreaLeft, caretPos2);
        setSlotTimer(k, i2);
        setSlotValue(k, 0, 0);
        // Slot 1 gets value 1 when scoreCount is 1, and 6 otherwise.
        if(scoreCount == 1)
            setSlotValue(k, 1, 1);
        else
            setSlotValue(k, 1, 6);
        activate(k, i);
    }

    private static void buildRankingScreen(int i)
    {
        String s;
        // The title depends only on whether resources_roadincolor equals 5.
        if(resources_roadincolor == 5)
            s = strings[40];
        else
            s = strings[41];
        int j = 0 + 8;
        int k = allocTextBox(8, s, null, -1);
        offsetX = 0;
        saveTimer = 44;
        updateDriftPoints();
        // Assigning the array shares updateDriftPoints' result with skinColors, so later writes to
        // either are seen through both.
        skinColors = playerTrackDriftPoint;
        inCorner = 0;
        setSlotTimer(k, createTextPanel(8));
        setSlotValue(k, 0, 0);
        setSlotValue(k, 1, 1);
        activate(k, i);
    }

    private static void buildRankingScreen2(int i)
    {
        String s = strings[42];
        int j = 0 + 9;
        int k = allocTextBox(9, s, null, -1);
        int l = initTable(3);
        setSlotTimer(k, l);
        setColumnTitle(0, "", 8);
        setColumnTitle(1, strings[44], 4);
        setColumnTitle(2, strings[45], 8);
        // Rows follow the order in playSoundEffect3, and every gap is measured from the first
        // row's finishFrame.
        int ai[] = playSoundEffect3;
        setRowCount(ai.length);
        int i1 = 0;
        int j1 = -1;
        int k1 = -1;
        for(int l1 = 0; l1 < ai.length; l1++)
        {
            Racer racer = actors[ai[l1]].parent;
            setCell(l1, 0, Integer.toString(l1 + 1), -1);
            setCell(l1, 1, racer.label, -1);
            int i2 = (racer.opponent.finishFrame - actors[ai[0]].finishFrame) / 5;
            // After dividing by 5, the value splits into a whole part and two digits: 1235 gives 1
            // and 23, shown as "+1.23".
            int j2 = i2 / 1000;
            int k2 = i2 % 1000 / 10;
            // keep the displayed gaps strictly increasing
            if(j2 < j1 || j2 == j1 && k2 <= k1)
            {
                // After "+1.23", an equal or smaller gap becomes "+1.24", and after "+1.99" it
                // rolls over to "+2.00". The first row starts from -1, so it is never bumped.
                k2 = (k1 + 1) % 100;
                if(k2 == 0)
                    j2 = j1 + 1;
                else
                    j2 = j1;
            }
            // Digits below 10 get a leading zero, so 5 is shown as "05".
            String s1 = new StringBuffer().append("+").append(Integer.toString(j2)).append(".").append(k2 >= 10 ? "" : "0").append(Integer.toString(k2)).toString();
            j1 = j2;
            k1 = k2;
            setCell(l1, 2, s1, -1);
            // Rows whose racer kind is 0 are flagged in menuFlags. The table scrolls to the last
            // such row, or to row 0 when none exists.
            if(racer.kind != 0)
            {
                menuFlags[l1] = 0;
            } else
            {
                menuFlags[l1] = 1;
                i1 = l1;
            }
        }

        scrollTableTo(i1);
        setSlotValue(k, 0, 0);
        setSlotValue(k, 1, 6);
        activate(k, i);
    }

}
