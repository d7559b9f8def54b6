/*
 * A MIDlet that keeps all of its game state in static fields and ties it together. It loads
 * strings, packed resources and settings from the record store, and it feeds a 64-slot ring of
 * command words to handleCommand. That handler either loads an asset or runs a whole step.
 * startRace configures the racers and then queues the race's loads in the order they must run; at
 * race end, updateState leads to resolveGrid, which ranks the racers and calls startTransition.
 * The class also lays out and scrolls wrapped text with inline colour tags, and drives the looping
 * music and vibration.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MathUtil extends MIDlet {

	private static MathUtil instance;

	/**
	 * Read per font slot in setupStage: the entry at the slot index holds the font type, and the
	 * entry six places later holds the sheet to unload when that type is -2.
	 */
	private static int[] fontInfo = new int[8];

	private static final Font[] fonts = new Font[2];

	private static String[] texts = null;

	private static int[][] colorSchemes;

	private static int[] cameraPos;

	private static int frameStep;

	private static int scrollTarget;

	private static int[] unlockFlags, bestTimes;

	private static final int[] bonuses;

	private static int raceType, bonusLevel, level, bonusY;

	private static Racer[] nodes;

	private static int[] order;

	public static Random random;

	private static int baseColor, brightness, currentColor, menuSelected;

	private static int transitionMask, transitionDuration, transitionType,
			transitionTarget, transitionPhase, transitionTime, currentMusic;

	private static boolean drawingEnabled, soundActive;

	private static long lastVibrateTime, vibrateInterval;

	private static final int[] bevelColors;

	/**
	 * Ring of 64 command words: enqueue writes at queueTail, and each word is interpreted by
	 * handleCommand.
	 */
	private static int[] eventQueue;

	private static int queueHead, queueTail, eventsProcessed, queueSize, y;

	private static int columnCount;

	/**
	 * Ascending start positions of the track segments, searched by findSegment; only the first
	 * columnCount entries are used.
	 */
	private static int[] segmentStarts;

	/**
	 * The first columnCount bytes hold group indices that grouped sheet commands (0x80000) check
	 * before loading.
	 */
	private static byte[] inputBuffer;

	public static int gameType;

	private static int levelIndex;

	public static int raceTime;

	private static int stateTimer;

	public static int totalLaps;

	private static int cupPhase, lapOffset;

	public static Racer[] actors;

	private static Racer[] allRacers;

	private static int raceState;

	private static boolean raceHasSound, finished;

	private static Graphics canvas;

	/**
	 * startRace fills redBuffer and greenBuffer with 320 random x and y screen coordinates, and
	 * fills channelA and channelB with 8 bands each.
	 */
	private static int[] redBuffer, greenBuffer, channelA, channelB;

	private static int frameTick;

	private static String[] resourcePaths;

	private static int languageIndex;

	private static boolean vibrationOn, soundOn;

	private static String playerName;

	private static int baseSize, textWidth, headerHeight;

	private static String[] lines;

	private static int scrollOffset, alignMode, contentHeight;

	public static int trackLength;

	private static int currentTrack, fogColor, choice;

	private static boolean hasSound;

	/**
	 * attackRatings and chanceB are percentages per index k; formationWeights[k] holds the
	 * cumulative-style weights that rollOutcome walks through.
	 */
	private static int[] attackRatings, chanceB;

	private static int[][] formationWeights;

	private static final int[] levelMusic;

	private static Random effectRandom;

	private static boolean dragging;

	private static int keyHold, raceResult;

	/**
	 * One start time and one speed per screen row, 206 rows in all, used by drawSideShade.
	 */
	private static int[] shadeStart, shadeSpeed;

	private static int ballCount, elapsedMs;

	private static String messageText;

	/**
	 * Anchors use the MIDP Graphics bits: RIGHT (8) and HCENTER (1) are first turned into a
	 * LEFT-anchored x from the full markup width, because the pieces are drawn left to right.
	 * currentColor carries over between calls, so a caller wanting the base colour must reset it,
	 * as drawText does.
	 */
	private static void drawMarkup(int font, Graphics graphics, String text,
			int x, int y, int anchor, int fade) {
		graphics.setColor(blendColor(currentColor, brightness, fade));
		int pos = 0;
		if ((anchor & 8) != 0) {
			x -= markupWidth(font, text);
			anchor = anchor & ~8 | 4;
		} else if ((anchor & 1) != 0) {
			x -= markupWidth(font, text) >> 1;
			anchor = anchor & ~1 | 4;
		}
		int tag;
		// "<c>" restores the base colour, any other tag carries a hex colour
		while ((tag = text.indexOf("<", pos)) != -1) {
			String part = text.substring(pos, tag);
			drawString(font, graphics, part, x, y, anchor);
			x += stringWidth(font, part);
			if (text.indexOf("<c>", pos) == tag) {
				currentColor = baseColor;
			} else {
				// The six hex digits start two characters after '<'. For "ab<x00ff00>cd" the tag
				// is at 2 and the substring from 4 to 10 is "00ff00".
				currentColor = Integer.parseInt(text.substring(tag + 2, tag + 8), 16);
			}
			// Resumes just past the '>' closing this tag, so the tag text itself is never drawn.
			pos = text.indexOf(">", pos) + 1;
			graphics.setColor(blendColor(currentColor, brightness, fade));
		}
		drawString(font, graphics, text.substring(pos, text.length()), x, y, anchor);
	}

	/**
	 * The screen is opened at once only when mask is zero. Any nonzero mask instead arms phase 2
	 * with 500 ms on the clock, and showScreen is not called here.
	 */
	private static void startTransition(int type, int target, int mask) {
		if (mask != 0) {
			transitionMask = mask;
			transitionType = 24;
			transitionTarget = target;
			transitionDuration = 500;
			transitionTime = 500;
			transitionPhase = 2;
			return;
		}
		transitionMask = mask;
		transitionType = 24;
		transitionTarget = target;
		transitionDuration = 0;
		transitionTime = 0;
		transitionPhase = 0;
		showScreen(transitionType, transitionTarget);
	}

	private static boolean isTransitionActive(int mask) {
		if (transitionTime > 0 && (transitionMask & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a 16.16 fraction. Phase 1 falls from 1.0 as transitionTime runs down, and phase 2
	 * rises toward 1.0. Example: duration 500, time 125, phase 2 gives (375<<16)/500 = 49152,
	 * which is 0.75. Phase 0 returns 0, so a zero duration is never divided by.
	 */
	private static int transitionProgress() {
		if (transitionPhase == 1) {
			return (transitionTime << 16) / transitionDuration;
		}
		if (transitionPhase == 2) {
			return (transitionDuration - transitionTime << 16) / transitionDuration;
		}
		return 0;
	}

	private static int transitionProgressFor(int mask) {
		if (isTransitionActive(mask)) {
			return transitionProgress();
		}
		return 0;
	}

	/**
	 * Each of the 206 rows draws from the right edge leftward. The row's length comes from its own
	 * start and speed, so rows slide in at different times.
	 */
	private static void drawSideShade(Graphics graphics, int time) {
		graphics.setColor(2302755);
		for (int row = 0; row < 206; row++) {
			graphics.drawLine(176 - lerp(0, 176, fixedMul(time - shadeStart[row], shadeSpeed[row])), row, 176, row);
		}
	}

	private static int easeOffset(int distance, int progress) {
		return lerp(0, -distance, ease(progress));
	}

	/**
	 * Does nothing when no track is selected (-1). Otherwise it plays the current track looping
	 * (-1) if sound is active, and stops it if not.
	 */
	public static void restartMusic() {
		if (currentMusic != -1 && soundActive) {
			playSound(loadSound(currentMusic), -1);
			return;
		}
		if (currentMusic != -1) {
			stopSound(loadSound(currentMusic));
		}
	}

	public static void vibrate() {
		long now;
		// Rate-limited: a 100 ms pulse fires only when more than vibrateInterval ms have passed
		// since the last one, and only when vibration is enabled.
		if (vibrationOn && (now = System.currentTimeMillis()) - lastVibrateTime > vibrateInterval) {
			lastVibrateTime = now;
			Display.getDisplay(instance).vibrate(100);
		}
	}

	/**
	 * -1 means silence. Asking for the track already selected neither stops nor restarts it.
	 */
	private static void setSelection(int music) {
		if (currentMusic != -1 && music != currentMusic) {
			stopSound(loadSound(currentMusic));
		}
		if (currentMusic != music) {
			currentMusic = music;
			if (music != -1 && soundActive) {
				playSound(loadSound(currentMusic), -1);
			}
		}
	}

	/**
	 * The outline lines start one pixel in from each corner, so the corners are left undrawn.
	 * bevelColors indices are used as follows: 0 is the body fill, 1 the outline, 2 the top
	 * highlight line, 3 a two-row band below it, and 4 the bottom line.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		fillRect(graphics, x + 1, y + 4, width - 2, height - 6, bevelColors[0]);
		drawLine(graphics, x + 1, y, x + width - 2, y, bevelColors[1]);
		drawLine(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, bevelColors[1]);
		drawLine(graphics, x, y + 1, x, y + height - 2, bevelColors[1]);
		drawLine(graphics, x + width - 1, y + 1, x + width - 1, y + height - 2, bevelColors[1]);
		drawLine(graphics, x + 1, y + 1, x + width - 2, y + 1, bevelColors[2]);
		fillRect(graphics, x + 1, y + 2, width - 2, 2, bevelColors[3]);
		drawLine(graphics, x + 1, y + height - 1, x + width - 2, y + height - 1, bevelColors[4]);
	}

	// mm:ss.hh
	private static String formatTime(int millis) {
		// Example: 83456 ms gives 83 s, so minutes 1 and seconds 23, and 456/10 gives 45
		// hundredths, for "01:23.45".
		return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 / 60), 2, '0')).append(":")
				.append(padLeft(Integer.toString(millis / 1000 % 60), 2, '0')).append(".")
				.append(padLeft(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
	}

	/**
	 * Each zero command makes handleCommand sleep 100 ms, so items commands add a pause of items ×
	 * 100 ms.
	 */
	private static final void pushSilence(int items) {
		while (--items >= 0) {
			enqueue(0);
		}
	}

	private static final void enqueue(int e) {
		eventQueue[queueTail] = e;
		queueTail = (queueTail + 1) % 64;
		eventsProcessed = 0;
		// The size is the wrapped distance from head to tail in [0, 64). For example, head 60 and
		// tail 3 give 7.
		queueSize = modPositive(queueTail - queueHead, 0, 64);
	}

	private static final void startEvent(int arg, int type) {
		int slot = allocSlot(5);
		ballCount = arg;
		elapsedMs = 0;
		runEvent(slot, type);
	}

	/**
	 * A command word uses its high 16 bits to pick a load kind (image, sound, table, font, sheet)
	 * and its low 16 bits as the id. Small values 1 to 10 are whole steps, and 0 is a 100 ms
	 * sleep. The zero test must come first, because the step numbers also have zero high bits.
	 */
	private static final void handleCommand(int i) {
		int printme = i & (0xFFFF0000);
		int value = i & 0xFFFF;
		if (i == 0) {
			try {
				Thread.sleep(100);
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (printme == 0x10000) {
			loadImage(value);
			return;
		}
		if (printme == 0x20000) {
			loadSound(value);
			return;
		}
		if (printme == 0x30000) {
			loadTable(value);
			return;
		}
		if (printme == 0x40000) {
			loadFont(value);
			return;
		}
		if (printme == 0x70000) {
			return;
		}
		if (printme == 0x80000) {
			// load the sheet only when its group is used on this track
			int index = (value - 28) / 5;
			for (int k = columnCount; --k >= 0;) {
				if (inputBuffer[k] == index) {
					ensureSheet(value);
					return;
				}
			}
			return;
		}
		if (printme == 0x50000) {
			ensureSheet(value);
			return;
		}
		if (printme == 0x60000 | printme == 0xA0000 | printme == 0x90000) {
			return;
		}
		if (i == 1) {
			// Language 0 strings are loaded before the record is read, and sound off with
			// vibration on are the defaults, so these remain if the record is missing or
			// unreadable.
			loadStrings(0);
			soundOn = false;
			vibrationOn = true;
			RecordStore settings = null;
			try {
				settings = RecordStore.openRecordStore("SettingsStore", false);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(
						settings.getRecord(1));
				// The record bytes are already copied out, so the store is closed before parsing.
				// The field order (int, boolean, UTF) must match saveSettings.
				settings.closeRecordStore();
				DataInputStream dataIn = new DataInputStream(byteIn);

				languageIndex = dataIn.readInt();
				vibrationOn = dataIn.readBoolean();
				playerName = dataIn.readUTF();
			} catch (Exception e) {
				try {
					settings.closeRecordStore();
				} catch (Exception f) {
				}
			}
			loadCareer();
			return;
		}
		if (i == 2) {
			startTransition(24, 263, 1);
			return;
		}
		if (i == 5) {
			int streamTypeO = levelIndex;
			try {
				// Track resources sit at index levelIndex + 67. A failed read is ignored, and the
				// race fields below are reset anyway.
				DataInputStream dataIn = new DataInputStream(
						openResource(streamTypeO + 67));
				loadTrack(dataIn);
				dataIn.close();
			} catch (IOException e) {
			}
			finished = false;
			raceTime = 0;
			menuSelected = 0;
			setMode(1);
			cupPhase = 0;
			return;
		}
		if (i == 3) {
			openMenuItem(1);
			return;
		}
		if (i == 4) {
			keyHold = 0;
			buildSettingsMenu(1);
			return;
		}
		if (i == 6) {
			startTransition(24, 279, 2);
			return;
		}
		if (i == 7) {
			showInfoScreen();
			return;
		}
		if (i == 8) {
			showAboutScreen();
			return;
		}
		if (i == 9) {
			saveCareer();
			return;
		}
		if (i == 10) {
			int streamTypeI = currentTrack;
			// Row 2*track+1 holds triples, and only the first value of each triple is loaded as an
			// image.
			int[] tracks = colorSchemes[streamTypeI * 2 + 1];
			for (int i2 = 0; i2 < tracks.length / 3; i2++) {
				loadImage(tracks[i2 * 3]);
			}
		}
	}

	private static final void queueIntroEvents() {
		enqueue(0x10000);
		enqueue(0x10002);
		enqueue(0x10001);
		enqueue(0x50014);
		enqueue(0x50017);
		enqueue(0x50018);
		enqueue(0x50019);
		enqueue(0x5001A);
		enqueue(0x5001B);
	}

	/**
	 * Releases what startRace loaded: its music, images 9 to 18 and font slot 1. The ids passed to
	 * unloadSheet are 19 lower than the matching ensureSheet ids, so 58 - 19 pairs with the
	 * 0x5003A load and (i+28) - 19 pairs with the grouped loads.
	 */
	private static final void setupStage() {
		setSelection(-1);
		int handlerIndex = levelIndex;
		unloadSound(levelMusic[handlerIndex]);
		for (int i = 30; --i >= 0;) {
			unloadSheet((i + 28) - 19);
		}
		unloadSheet(58 - 19);
		unloadImage(13);
		unloadImage(14);
		unloadImage(15);
		unloadImage(16);
		unloadImage(17);
		unloadImage(18);
		int fontIndexX = 1;
		int fontType = fontInfo[fontIndexX + 0];
		fontInfo[fontIndexX + 0] = 0;
		fonts[fontIndexX] = null;
		if (fontType == -2) {
			unloadSheet(fontInfo[fontIndexX + 6]);
		}
		unloadSheet(22 - 19);
		unloadImage(12);
		unloadImage(9);
		unloadImage(10);
		unloadImage(11);
	}

	// scales each RGB channel by a percentage
	private static int scaleColor(int color, int percent) {
		// Example: 0x804020 at 150 percent gives 0xC06030. At 300 percent, red would be 384, which
		// is clamped to 255.
		return clamp((color >> 16 & 0xff) * percent / 100, 0, 255) << 16
				| clamp((color >> 8 & 0xff) * percent / 100, 0, 255) << 8
				| clamp((color & 0xff) * percent / 100, 0, 255);
	}

	/**
	 * Wraps position into the track, then scans forward from the hint start, or from -1 when the
	 * wrapped position is not past that segment's start. A result of -1 means the position lies
	 * before the first start, which on a looped track belongs to the last segment. Example: starts
	 * {0,100,250}, length 400, position 420, hint 1: wrapped 20, the scan starts at -1, steps to 0
	 * and stops there.
	 */
	private static int findSegment(int position, int start) {
		int wrapped;
		int segment;
		for (segment = (wrapped = modPositive(position, 0, trackLength)) > segmentStarts[start] ? start : -1; segment < columnCount - 1
				&& segmentStarts[segment + 1] <= wrapped; segment++) {
		}
		if (segment == -1) {
			return columnCount - 1;
		}
		return segment;
	}

	private static void startRace(int type, int levelIndex, Racer[] racers,
			Racer[] allRacers, int[] startOrder) {
		MathUtil.gameType = type;
		MathUtil.levelIndex = levelIndex;
		MathUtil.actors = racers;
		MathUtil.allRacers = allRacers;
		raceHasSound = hasSound;
		// Laps by type: 1 gives 2 laps, 2 gives 1 lap, and any other type gives 3.
		switch (MathUtil.gameType) {
			case 1:
				totalLaps = 2;
				lapOffset = 0;
				break;
			case 2:
				totalLaps = 1;
				lapOffset = 0;
				break;
			default:
				totalLaps = 3;
				lapOffset = 0;
				break;
		}
		setMode(0);
		// startOrder[i] picks the racer slot that gets grid position i. Slot 0 is always manual,
		// and in game type 0 every racer is manual.
		for (int i = 0; i < racers.length; i++) {
			int slot = startOrder[i];
			racers[slot].initSlot(MathUtil.gameType, i);
			if (slot != 0 && MathUtil.gameType != 0) {
				racers[slot].setAutomatic(true, true);
			} else {
				racers[slot].setAutomatic(false, false);
			}
			racers[slot].reset();
		}
		setSelection(-1);
		unloadSound(61);
		unloadImage(0);
		unloadImage(2);
		unloadImage(1);
		unloadSheet(23 - 19);
		unloadSheet(24 - 19);
		unloadSheet(25 - 19);
		unloadSheet(26 - 19);
		unloadSheet(27 - 19);
		System.gc();
		frameStep = 0;
		scrollTarget = 0;
		cameraPos[2] = 98304;
		setCameraTarget(nodes[0]);
		for (int band = 8; --band >= 0;) {
			// The fade runs from 0 for band 0 to 65536 for band 7, and channelA falls from 720 to
			// 90.
			int fade = (band << 16) / 7;
			channelB[band] = -16777216 + blendColor(4617590, 11587557, fade);
			channelA[band] = (8 - band) * 90;
		}
		for (int star = 320; --star >= 0;) {
			redBuffer[star] = randomRange(effectRandom, 0, 176);
			greenBuffer[star] = randomRange(effectRandom, 0, 206);
		}
		frameTick = 0;
		// Commands run in queue order, so the track load (step 5) and the track images (step 10)
		// are handled before the grouped sheet commands that read columnCount and inputBuffer.
		enqueue(0x20000 | levelMusic[MathUtil.levelIndex]);
		enqueue(5);
		enqueue(10);
		for (int i = 30; --i >= 0;) {
			enqueue(0x80000 | i + 28);
		}
		enqueue(0x5003A);
		enqueue(0x1000D);
		enqueue(0x1000E);
		enqueue(0x1000F);
		enqueue(0x10010);
		enqueue(0x10011);
		enqueue(0x10012);
		enqueue(0x4003C);
		enqueue(0x50016);
		enqueue(0x1000C);
		enqueue(0x10009);
		enqueue(0x1000A);
		enqueue(0x1000B);
		enqueue(3);
		startEvent(1, 2);
	}

	private static final void setMode(int state) {
		raceState = state;
		stateTimer = 0;
	}

	public static final Racer getLeadActor() {
		return actors[0];
	}

	/**
	 * A set finished flag is consumed once: the grid is resolved only if isRoundOver also holds.
	 * Without it, a pending drag starts the transition to 23 exactly once.
	 */
	private static final void updateState() {
		if (finished) {
			finished = false;
			endRound();
			if (isRoundOver()) {
				resolveGrid();
				return;
			}
		} else {
			endRound();
			if (dragging) {
				dragging = false;
				startTransition(24, 23, 1);
			}
		}
	}

	public static final int computeRank() {
		if (gameType > 2) {
			return 83;
		}
		return min(GameCanvas.getFrameDelay(), 200);
	}

	private static final void resolveGrid() {
		setMode(0);

		int time = 0;
		for (int i = actors.length; --i >= 0;) {
			Racer node;
			if ((node = actors[i]).finishFrame == 0) {
				// estimate the finish time from the distance still to go
				long l = 1000L * fixedDiv(trackLength * totalLaps - node.trackPos, node.grip) >> 16;
				node.finishFrame = raceTime + (int) l;
			}
			if (!node.isClear() && node.finishFrame > time) {
				time = node.finishFrame;
			}
		}
		// Every clear racer has the latest non-clear finish added, so all clear racers rank after
		// all others.
		for (int i = actors.length; --i >= 0;) {
			Racer node;
			if ((node = actors[i]).isClear()) {
				node.finishFrame += time;
			}
		}

		if (raceType == 0) {
			if (actors[0].isClear()) {
				raceResult = 0;
			} else {
				raceResult = 1;
				if (unlockFlags[17] == 0) {
					unlockFlags[17] = 1;
					saveCareer();
				}
			}
			startTransition(24, 215, 1);
			return;
		}
		if (bonusLevel == 9) {
			// Sorts into the existing order array in place, so that array must hold at least
			// actors.length entries.
			int[] race = order;
			int[] l = new int[actors.length];
			for (int i = actors.length; --i >= 0;) {
				l[i] = actors[i].finishFrame;
				race[i] = i;
			}
			sortIndicesByValue(race, l);
			order = race;
			startTransition(24, 216, 1);
			return;
		}
		int[] race = new int[actors.length];
		int[] l = new int[actors.length];
		for (int i = actors.length; --i >= 0;) {
			l[i] = actors[i].finishFrame;
			race[i] = i;
		}
		sortIndicesByValue(race, l);
		order = race;
		// Place i adds bonuses[i] to the parent's lapCount; places beyond the table get nothing.
		for (int i = actors.length; --i >= 0;) {
			Racer racer = actors[race[i]].parent;
			if (i < bonuses.length) {
				racer.lapCount += bonuses[i];
			}
			if (racer.opponent == actors[0] && unlockFlags[level] == 0
					&& !racer.opponent.isClear()) {
				unlockFlags[level] = 1;
			}
		}
		if ((raceType == 2 || raceType == 1)
				&& getCareerRemaining(level, actors[0].finishFrame) >= 0) {
			bestTimes[level] = actors[0].finishFrame;
		}
		if (raceType == 2) {
			bonusY++;
		}
		startTransition(24, 217, 1);
	}

	private static final boolean isRoundOver() {
		Racer player;
		// The round continues only while the player's lap is at most totalLaps and the player is
		// not clear.
		if ((player = actors[0]).getLap() <= totalLaps && !player.isClear()) {
			return false;
		}
		return true;
	}

	private static final int interpolate(int a, int b, int c, int d, int e) {
		// Maps e linearly from [a,b] onto [c,d], using a long product so large spans do not
		// overflow int. Example: 0, 10, 100, 200 and 5 give 150.
		return (int) (c + (long) (e - a) * (d - c) / (b - a));
	}

	private static int applyFog(int color, int depth) {
		// A depth of 32768 gives no fog, and the blend toward fogColor grows with depth beyond
		// that.
		int amount = fixedDiv(depth - 32768, 950272);
		return blendColor(color, fogColor, amount);
	}

	private static final void drawHLine(int x, int y, int width, int color) {
		canvas.setColor(color);
		canvas.drawLine(0, y, 175, y);
	}

	private static final byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[256];
		int length;
		// Reads in 256-byte chunks until read returns 0 or -1. The caller closes the stream.
		while ((length = inputStream.read(data, 0, data.length)) > 0) {
			byteArrayOutputStream.write(data, 0, length);
		}
		return byteArrayOutputStream.toByteArray();
	}

	private static final InputStream openResource(int index) {
		String resourceName;
		if ((resourceName = resourcePaths[index]).indexOf(':') != -1) {
			return new ByteArrayInputStream(loadResourceBytes(index));
		}
		// Names without ':' are plain class resources; getResourceAsStream returns null if the
		// resource is absent.
		return resourcePaths.getClass().getResourceAsStream(resourceName);
	}

	private static final byte[] loadResourceBytes(int index) {
		return loadBytesFromPath(resourcePaths[index]);
	}

	private static final byte[] loadBytesFromPath(String resourceName) {
		try {
			// "pack:n" names entry n of a packed file with an offset table
			if (resourceName.indexOf(':') != -1) {
				String jarName = resourceName.substring(0,
						resourceName.indexOf(':'));
				int index = Integer.parseInt(resourceName
						.substring(resourceName.indexOf(':') + 1));
				DataInputStream dataInputStream = new DataInputStream(
						resourcePaths.getClass()
								.getResourceAsStream(jarName));
				dataInputStream.skip(index << 2);
				int resourceOffset = dataInputStream.readUnsignedShort();
				int resourceSize = dataInputStream.readUnsignedShort();
				// The table holds 4-byte entries, and offsets are counted from the start of the
				// file. For index 2 with offset 100, it skips 8, reads 4 to reach 12, then skips
				// 88 to land at 100. Offsets and sizes are each limited to 65535.
				dataInputStream.skip(resourceOffset - (index << 2) - 4);
				byte[] resourceData = new byte[resourceSize];
				dataInputStream.readFully(resourceData);
				dataInputStream.close();
				return resourceData;
			}
			InputStream info = (resourceName.indexOf(':') != -1) ? new ByteArrayInputStream(
					loadBytesFromPath(resourceName))
					: resourcePaths.getClass().getResourceAsStream(
							resourceName);
			byte[] bytes = readAllBytes(info);
			info.close();
			return bytes;
		} catch (Exception exception) {
			return null;
		}
	}

	private static final void toggleSound() {
		soundOn = !soundOn;
		stopAllSounds();
		drawingEnabled = false;
		// restartMusic then either resumes the current track looping or stops it, depending on the
		// new flag.
		soundActive = soundOn;
		restartMusic();
	}

	private static final void loadStrings(int language) {
		languageIndex = language;
		int streamType = language + 87;
		try {
			DataInputStream dataInputStream = new DataInputStream(
					openResource(streamType));
			// The count is one unsigned byte, so a table holds at most 255 strings. If reading
			// fails partway, texts is already the new array with trailing nulls.
			int stringCount = dataInputStream.readUnsignedByte();
			texts = new String[stringCount];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = dataInputStream.readUTF();
			}
			dataInputStream.close();
			System.gc();
		} catch (Exception exception) {
		}
	}

	private static final void saveSettings() {
		RecordStore save = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			dataOutputStream.writeInt(languageIndex);
			dataOutputStream.writeBoolean(vibrationOn);
			dataOutputStream.writeUTF(playerName);
			dataOutputStream.close();
			byte[] data = byteArrayOutputStream.toByteArray();

			save = RecordStore.openRecordStore("SettingsStore", true);
			// The first save creates record 1, and later saves overwrite it.
			if (save.getNumRecords() < 1) {
				save.addRecord(data, 0, data.length);
			} else {
				save.setRecord(1, data, 0, data.length);
			}

			save.closeRecordStore();
		} catch (Exception exception) {
			try {
				save.closeRecordStore();
			} catch (Exception exception2) {
			}
		}
	}

	private static String getLabel(int index) {
		// Indices 0 to 10 map to texts 85 to 95.
		return (new String[] { texts[85], texts[86], texts[87], texts[88],
				texts[89], texts[90], texts[91], texts[92], texts[93],
				texts[94], texts[95] })[index];
	}

	private static final void layoutText(String text, int width, int height,
			int alignment) {
		textWidth = width;
		baseSize = loadFont(59);
		StringBuffer wrapped = new StringBuffer(text.length());
		// Each newline-separated paragraph is wrapped on its own and its newline is kept. Running
		// while start equals the length also keeps a trailing empty paragraph.
		for (int end, start = 0; start <= text.length(); start = end + 1) {
			if ((end = text.indexOf('\n', start)) == -1) {
				end = text.length();
			}

			wrapped.append(wrapText(text.substring(start, end), baseSize,
					width));
			if (end < text.length())
				wrapped.append(text.charAt(end));
		}
		text = wrapped.toString();
		lines = splitLines(text, '\n');
		// The visible height is capped at the height of the wrapped content.
		headerHeight = min(height, contentHeight = measureText());
		scrollOffset = 0;
		alignMode = alignment;
	}

	private static final int measureText() {
		int textHeight = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null) {
				continue;
			}
			textHeight += getFontHeight(baseSize);
		}
		return textHeight;
	}

	private static final void drawText(Graphics graphics, int x, int y,
			boolean clip, int fade) {
		if (clip) {
			graphics.setClip(x, y, textWidth, headerHeight);
		}
		int lineHeight = getFontHeight(baseSize);
		int startLine = scrollOffset >> 16;
		int endLine = min(lines.length, startLine + 2
				+ headerHeight / lineHeight);
		int currentY = y
				- ((scrollOffset - (startLine << 16)) * lineHeight / 65536);
		currentColor = baseColor;
		for (int i = startLine; i < endLine; i++) {
			String line;
			if ((line = lines[i]) == null) {
				continue;
			}
			if (alignMode == 4) {
				drawMarkup(baseSize, graphics, line, x, currentY,
						0x4 | 0x10, fade);
			} else {
				drawMarkup(baseSize, graphics, line, x + textWidth / 2,
						currentY, 0x1 | 0x10, fade);
			}
			currentY += lineHeight;
		}
		if (clip) {
			graphics.setClip(0, 0, 176, 206);
		}
	}

	private static final int maxScroll() {
		// Both results are in 16.16 lines. For example, 120 pixels of content at 12 pixels per
		// line gives 10<<16.
		return (contentHeight << 16) / getFontHeight(baseSize);
	}

	private static final int visibleScroll() {
		return (headerHeight << 16) / getFontHeight(baseSize);
	}

	private static final void rollOutcome(int k) {
		// As a side effect, hasSound records whether the attack roll hit, and startRace later
		// copies it into raceHasSound. A hit picks 1 or 2 by the chanceB percentage.
		if (hasSound = randomRange(random, 0, 100) < attackRatings[k]) {
			if (randomRange(random, 0, 100) < chanceB[k]) {
				choice = 1;
				return;
			}
			choice = 2;
			return;
		}
		int sum = randomRange(random, 0, 100);
		int i = 0;
		// A miss walks the weights: for example, with weights {30,50,…} a roll of 65 subtracts 30
		// to leave 35, which is below 50, so choice is 1. The walk never goes past 2.
		for (; i != 2 && sum >= formationWeights[k][i]; sum -= formationWeights[k][i], i++) {
		}
		choice = i;
	}

}
