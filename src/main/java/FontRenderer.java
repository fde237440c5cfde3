/*
 * Holds global key state, text wrapping and drawing in a system font or a bitmap glyph set, and
 * small helpers for streams, colour, easing, distance and box tests, all as static members sharing
 * one state. setFontMode must run before any text call, because every drawing or measuring method
 * branches on bit 7 of fontMode. Glyph-set text flows from encodeText, which packs each
 * character's advance and glyph index, into wrapText, which packs line ranges, and on to
 * drawWrapped, which draws each visible line through drawGlyphRun.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer {

	public static int pressedMask, heldMask;

	/**
	 * Nineteen codes; keyEnabled, keyState, keyPressed, keyReleased and keyHoldTime are indexed in
	 * step with this array, so a new code needs a matching keyEnabled entry.
	 */
	static final int[] keyCodes = new int[] { -3, -4, -1, -2,

	-5, -6, -7,

	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',

	'*', '#' };

	public static boolean autoRepeat;

	/**
	 * In keyCodes order: the four leading codes and the ten digits are true, the other five false.
	 */
	static final boolean keyEnabled[] = new boolean[] {

	true, true, true, true,

	false, false, false,

	true, true, true, true, true, true, true, true, true, true,

	false, false };

	public static boolean[] keyState = new boolean[keyCodes.length];

	static boolean[] keyPressed = new boolean[keyCodes.length], keyReleased = new boolean[keyCodes.length];

	static int[] keyHoldTime = new int[keyCodes.length];

	public static void resetKeys() {
		// The masks are left as they are.
		for (int i = 0; i < keyState.length; i++)
			keyState[i] = keyPressed[i] = keyReleased[i] = false;
	}

	/**
	 * Tests with AND, so a key argument holding several bits matches when any one of them is held.
	 */
	public static boolean isHeld(int key) {
		if ((heldMask & key) != 0)
			return true;
		return false;
	}

	public static boolean isPressed(int key) {
		if ((pressedMask & key) != 0)
			return true;
		return false;
	}

	public static Sprite glyphSets[];

	/**
	 * charSpace is added to each glyph advance by encodeText and getTextWidth; spaceWidth is the
	 * extra gap drawGlyphsLimited and drawGlyphRun add for characters without a glyph.
	 */
	private static int fontMode, charSpace = 1, spaceWidth = 4;

	/**
	 * Stays -1 in system-font mode; glyph paths only run when bit 7 of fontMode is set, which is
	 * exactly when this holds a real index.
	 */
	private static int glyphSetIndex;

	private static Font systemFont;

	public static void setFontMode(int id) {
		fontMode = id;
		// For example id 0x81 leaves systemFont null and selects glyphSets[1].
		switch (id) {
		case 0:
			systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		case 1:
			systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 2:
			systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			break;
		case 3:
			systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			break;
		default:
			systemFont = null;
		}
		// Ids 0 to 3 pick a system font. With bit 7 set, systemFont is null and the low seven bits
		// pick the glyph set.
		glyphSetIndex = (id & (1 << 7)) != 0 ? (id & 127) : -1;
	}

	// Each line is packed as width << 20 | start index << 8 | char count; -1 marks an empty line.
	public static int[] wrapText(int[] allCharWidths, String words, int wrapWidth) {
		int amtOfLines = 0, lastSpaceWidth, curWordWidth, lineIndex, i, wordStartX, lastSpacePos;
		boolean insertData;
		int[] ret = null;
		// allCharWidths is expected to be encodeText(words), one entry per character, so max is
		// also the number of characters read from words.
		int max = allCharWidths.length;
		// first pass counts the lines, second pass fills them in
		for (int loop = 0; loop < 2; loop++) {
			// Pass one only counts lines and pass two fills ret sized by that count, so both
			// passes must make identical break decisions.
			insertData = (loop & 1) != 0;
			if (insertData)
				ret = new int[amtOfLines];
			amtOfLines = 0;
			lineIndex = 0;
			lastSpacePos = wordStartX = 0;
			// i runs one past the end and that position is treated as a space, so the last word is
			// measured like the others.
			for (i = 0; i <= max; i++) {
				char ltr = ' ';
				if (i < max)
					ltr = words.charAt(i);
				if (ltr == ' ' || ltr == '\n') {
					if (wordStartX != i + 1) {
						// Measures from the line start up to this break, so the width includes the
						// spaces between earlier words.
						curWordWidth = sumAdvanceRange(allCharWidths, wordStartX, i - wordStartX);
						if (curWordWidth <= wrapWidth)
							lastSpacePos = i - 1;
						else {
							// No earlier break fits, so the whole overlong run becomes its own
							// line, however wide, and the next line starts after this space.
							if (wordStartX == lastSpacePos) {
								if (insertData)
									ret[lineIndex++] = ((curWordWidth & 4095) << 20)
											| ((wordStartX & 4095) << 8) | ((i - wordStartX) & 255);
								wordStartX = i + 1;
								lastSpacePos = i + 1;
							} else {
								// The line ends at the last fitting break; the next starts two
								// past it, skipping the space, and this word's end becomes the
								// candidate break.
								if (insertData) {
									lastSpaceWidth = sumAdvanceRange(allCharWidths, wordStartX, lastSpacePos + 1
											- wordStartX);
									ret[lineIndex++] = ((lastSpaceWidth & 4095) << 20) | ((wordStartX & 4095) << 8)
											| ((lastSpacePos + 1 - wordStartX) & 255);
								}
								// Example: "AB CD", every advance 6, wrapWidth 20: at the space 12
								// fits and the break is 1; at the end 30 does not, so line one is
								// width 12, start 0, count 2, and the tail after the loop gives
								// width 12, start 3, count 2.
								wordStartX = lastSpacePos + 2;
								lastSpacePos = i - 1;
							}
							amtOfLines++;
						}
					}
					// A newline always closes the current line, storing -1 when it is empty, and
					// the next line starts just after it.
					if (ltr == '\n') {
						if (insertData) {
							if (wordStartX != i) {
								curWordWidth = sumAdvanceRange(allCharWidths, wordStartX, i - wordStartX);
								ret[lineIndex] = ((curWordWidth & 4095) << 20)
										| ((wordStartX & 4095) << 8) | ((i - wordStartX) & 255);
							} else
								ret[lineIndex] = -1;
							lineIndex++;
						}
						amtOfLines++;
						wordStartX = lastSpacePos = i + 1;
					}
				}
			}
			// Whatever remains after the last break becomes the final line.
			if (wordStartX != max) {
				if (insertData) {
					curWordWidth = sumAdvanceRange(allCharWidths, wordStartX, allCharWidths.length - wordStartX);
					ret[lineIndex] = ((curWordWidth & 4095) << 20) | ((wordStartX & 4095) << 8)
							| ((allCharWidths.length - wordStartX) & 255);
				}
				amtOfLines++;
			}
		}
		return ret;
	}

	public static void drawWrapped(Graphics g, int[] allCharWidths, int[] splitWordWidths, int posX, int posY, int wrapWidth,
			int maxDraw, int lineOffsetY, int lineSpacing, boolean centered, int maxAmtCharsPerLine) {
		// System-font mode draws nothing here.
		if ((fontMode & (1 << 7)) == 0)
			return;
		int wordEndIndex;
		int i = 0;
		// Skips whole lines above the top: with offset -25, line height 10 and spacing 2, i starts
		// at 2 and the offset becomes -1.
		if (lineOffsetY < 0)
			i = -lineOffsetY / (getLineHeight() + lineSpacing);
		lineOffsetY += i * (getLineHeight() + lineSpacing);
		for (; i < splitWordWidths.length; i++) {
			if (splitWordWidths[i] != -1) {
				wordEndIndex = splitWordWidths[i] & 255;
				// Only lines that overlap the band from 0 to maxDraw are drawn.
				if (lineOffsetY + getLineHeight() > 0 && lineOffsetY < maxDraw) {
					int centerOfst = 0, wordStartPos = (splitWordWidths[i] >> 8) & 4095;
					if (centered)
						centerOfst = (wrapWidth - ((splitWordWidths[i] >> 20) & 4095)) >> 1;
					// The count is capped at maxAmtCharsPerLine minus the line index, and drawing
					// stops once that cap reaches zero.
					if (wordEndIndex > maxAmtCharsPerLine - i)
						wordEndIndex = maxAmtCharsPerLine - i;
					if (wordEndIndex > 0)
						drawGlyphRun(g, allCharWidths, wordStartPos, wordEndIndex, posX + centerOfst, posY + lineOffsetY);
					else
						return;
				}
			}
			lineOffsetY += getLineHeight() + lineSpacing;
			if (lineOffsetY > maxDraw)
				return;
		}
	}

	/**
	 * Example: three lines, height 10, spacing 2 give 2 * 12 + 10 = 34.
	 */
	public static int getTextHeight(int[] arr, int lineSpacingOfst) {
		if ((fontMode & (1 << 7)) == 0)
			return (arr.length - 1) * (systemFont.getHeight() + lineSpacingOfst) + systemFont.getHeight();
		return (arr.length - 1) * (glyphSets[glyphSetIndex].offsets[0][1] + lineSpacingOfst)
				+ glyphSets[glyphSetIndex].offsets[0][1];
	}

	private static int charToIndex(char ltr) {
		int index;
		// A to Z map to 0 to 25, digits to 26 to 35, punctuation to 36 to 46, the range from
		// U+00BF to U+00DF to 47 to 79, and symbols to 80 to 88; lowercase and everything else
		// give -1.
		if (ltr >= 'A' && ltr <= 'Z')
			index = ltr - 'A';
		else if (ltr >= '0' && ltr <= '9')
			index = 26 + (ltr - '0');
		else if (ltr == ',')
			index = 36;
		else if (ltr == '.')
			index = 37;
		else if (ltr == ':')
			index = 38;
		else if (ltr == '"')
			index = 39;
		else if (ltr == '/')
			index = 40;
		else if (ltr == '?')
			index = 41;
		else if (ltr == '!')
			index = 42;
		else if (ltr == '\'' || ltr == '\u00b4' || ltr == '`')
			index = 43;
		else if (ltr == '(')
			index = 44;
		else if (ltr == ')')
			index = 45;
		else if (ltr == '$')
			index = 80;
		else if (ltr == '#')
			index = 81;
		else if (ltr == '-')
			index = 82;
		else if (ltr == '+')
			index = 83;
		else if (ltr == '*')
			index = 84;
		else if (ltr == '@')
			index = 86;
		else if (ltr == '\u00a9')
			index = 85;
		else if (ltr == '&')
			index = 87;
		else if (ltr == '\u0153')
			index = 88;
		else if (ltr == '\u00a1')
			index = 46;
		else if (ltr >= '\u00bf' && ltr <= '\u00df')
			index = 47 + ltr - '\u00bf';
		else
			index = -1;
		return index;
	}

	public static void drawText(Graphics g, int x, int y, String str) {
		int i;
		try {
			// Uses fixed advances of 7 and 5, unlike the frame widths used by getTextWidth;
			// system-font mode draws nothing and exceptions are only printed.
			if ((fontMode & (1 << 7)) != 0) {
				for (i = 0; i < str.length(); i++) {
					char c = str.charAt(i);
					int gi = charToIndex(c);
					if (gi != -1) {
						// The frame drawn is always one past the glyph index.
						glyphSets[glyphSetIndex].draw(g, x, y, gi + 1, false);
						x += 7;
					} else
						x += 5;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void drawTextPadded(Graphics g, int x, int y, String str, int padTargetSize) {
		int i;
		if ((fontMode & (1 << 7)) != 0) {
			// Draws at least padTargetSize positions, or the whole string when it is longer.
			int len = (str.length() < padTargetSize ? padTargetSize : str.length());
			for (i = 0; i < len; i++) {
				// Past the end of the string the padding advances as unmapped characters do.
				int gi = i < str.length() ? charToIndex(str.charAt(i)) : -1;
				if (gi != -1) {
					glyphSets[glyphSetIndex].draw(g, x, y, gi + 1, false);
					// Advances by the frame width plus one, or 7 when the glyph has no frame.
					x += glyphSets[glyphSetIndex].frames[gi] != null ? glyphSets[glyphSetIndex].frames[gi][2] + 1 : 7;
				} else
					x += glyphSets[glyphSetIndex].offsets[0][0];
			}
		} else {
			// System-font mode ignores padTargetSize and anchors the string at its top left.
			g.setFont(systemFont);
			g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static void drawGlyphs(Graphics g, int x, int y, int[] ids) {
		int i = 0;
		int advance;
		int len;
		if ((fontMode & (1 << 7)) != 0) {
			len = ids.length;
			for (i = 0; i < len; i++) {
				// The low byte is the glyph index, 255 for characters encodeText could not map,
				// and the next byte is the advance.
				int gidx = ids[i] & 255;
				advance = (ids[i] >> 8) & 255;
				if (gidx < 89)
					glyphSets[glyphSetIndex].draw(g, x, y, gidx + 1, false);
				else if (gidx >= 89)
					x += 3;
				x += advance;
			}
		}
	}

	public static void drawGlyphsLimited(Graphics g, int x, int y, int[] ids, int characterLimit) {
		int i = 0;
		int advance;
		int len;
		if (ids != null && (fontMode & (1 << 7)) != 0) {
			// Draws at most characterLimit entries; zero or less draws nothing.
			len = characterLimit < ids.length ? characterLimit : ids.length;
			for (i = 0; i < len; i++) {
				int gidx = ids[i] & 255;
				advance = (ids[i] >> 8) & 255;
				if (gidx < 89)
					glyphSets[glyphSetIndex].draw(g, x, y, gidx + 1, false);
				else if (gidx >= 89)
					x += spaceWidth;
				x += advance;
			}
		}
	}

	private static void drawGlyphRun(Graphics g, int[] ids, int startIdx, int length, int x, int y) {
		int i = 0, endIdx = 0;
		int advance;
		if (ids != null && (fontMode & (1 << 7)) != 0) {
			// The caller must keep startIdx plus length within ids.
			for (i = startIdx, endIdx = startIdx + length; i < endIdx; i++) {
				int gidx = ids[i] & 255;
				advance = (ids[i] >> 8) & 255;
				if (gidx < 89) {
					glyphSets[glyphSetIndex].draw(g, x, y, gidx + 1, false);
				} else if (gidx >= 89)
					x += spaceWidth;
				x += advance;
			}
		}
	}

	// Each entry is packed as advance << 8 | glyph index (255 for characters without a glyph).
	public static int[] encodeText(String str) {
		int[] ret;
		int j;
		// Returns null for a null string or in system-font mode.
		if (str == null || (fontMode & (1 << 7)) == 0)
			return null;
		else
			ret = new int[str.length()];
		for (j = 0; j < str.length(); j++) {
			int glyphIndex = charToIndex(str.charAt(j));
			if (glyphIndex != -1) {
				int tmp;
				// Column 2 of a frame is used as the glyph's width; a missing frame falls back to
				// 7.
				if (glyphSets[glyphSetIndex].frames[glyphIndex] != null)
					tmp = glyphSets[glyphSetIndex].frames[glyphIndex][2] + charSpace;
				else
					tmp = 7;
				ret[j] = (tmp << 8) | (glyphIndex & 255);
			} else {
				int advance = glyphSets[glyphSetIndex].offsets[0][0] + charSpace;
				// glyphIndex is -1 here, so the low byte stores 255.
				ret[j] = (advance << 8) | (glyphIndex & 255);
			}
		}
		return ret;
	}

	/**
	 * In glyph mode the sum equals the advances encodeText packs, so it matches
	 * sumAdvancePrefix(encodeText(str), str.length()).
	 */
	public static int getTextWidth(String str) {
		int i, totalWidth = 0;
		if ((fontMode & (1 << 7)) == 0)
			return systemFont.stringWidth(str);

		if ((fontMode & (1 << 7)) != 0) {
			for (i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				int gi = charToIndex(c);
				if (gi != -1) {
					if (glyphSets[glyphSetIndex].frames[gi] != null) {
						totalWidth += (glyphSets[glyphSetIndex].frames[gi][2] + charSpace);
					} else
						totalWidth += (7);
				} else
					totalWidth += (glyphSets[glyphSetIndex].offsets[0][0]) + charSpace;
			}

		}
		return totalWidth;
	}

	/**
	 * Returns -1 in system-font mode.
	 */
	private static int sumAdvanceRange(int[] ids, int start_offs, int length) {
		int advanceSum = 0;
		if ((fontMode & (1 << 7)) != 0) {
			for (int i = start_offs; i < start_offs + length; i++)
				advanceSum += ((ids[i] >> 8) & 255);
			return advanceSum;
		}
		return -1;
	}

	public static int getLineHeight() {
		if ((fontMode & (1 << 7)) == 0)
			return systemFont.getHeight();
		return (glyphSets[glyphSetIndex].offsets[0][1]);
	}

	/**
	 * Has no mode check and sums the first length advances.
	 */
	static int sumAdvancePrefix(int[] ids, int length) {
		int advance = 0;
		for (int i = 0; i < length; i++)
			advance += (ids[i] >> 8) & 255;
		return advance;
	}

	/**
	 * Reads in chunks of at most 1024 bytes and returns fewer than len when read returns less than
	 * one; I/O exceptions escape unchecked through sneakyThrow.
	 */
	public static final int readFully(InputStream is, byte[] array, int offs, int len) {
		try {
			int done = 0;
			do {
				int data, amt = len - done;
				if (amt > 1024)
					amt = 1024;
				System.out.println("1");
				data = is.read(array, offs, amt);
				if (data < 1)
					return done;
				System.out.println("2");
				done += data;
				offs += data;
			} while (done < len);
			return done;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns without any signal when skip makes no progress, so fewer bytes than asked may be
	 * skipped.
	 */
	public static final void skipFully(final InputStream is, final int numBytes) {
		try {
			int skipped = 0;
			do {
				final int step = (int) is.skip(numBytes - skipped);
				if (step < 1)
					return;
				skipped += step;
			} while (skipped < numBytes);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * lerp runs from 0 to 256 per channel and alpha is dropped; blending 0x000000 to 0x0000FF at
	 * 128 gives blue (255 * 128) >> 8 = 127.
	 */
	public static int blendColor(int col1, int col2, int lerp) {
		if (lerp <= 0)
			return col1;
		if (lerp >= 256)
			return col2;
		int r1 = (col1 & 0x00FF0000) >> 16;
		int g1 = (col1 & 0x0000FF00) >> 8;
		int b1 = (col1 & 0x000000FF);
		int r2 = (col2 & 0x00FF0000) >> 16;
		int g2 = (col2 & 0x0000FF00) >> 8;
		int b2 = (col2 & 0x000000FF);
		r1 += ((r2 - r1) * lerp) >> 8;
		r1 &= 0xFF;
		g1 += ((g2 - g1) * lerp) >> 8;
		g1 &= 0xFF;
		b1 += ((b2 - b1) * lerp) >> 8;
		b1 &= 0xFF;
		return (r1 << 16) | (g1 << 8) | b1;
	}

	/**
	 * Curve of x squared minus x cubed scaled to end at 256: 64 gives 38, 128 gives 125, 256 gives
	 * 256.
	 */
	public static int easeAlpha(int i) {
		if (i >= 256)
			return 256;
		if (i <= 0)
			return 0;
		long x = i;
		long x_sq = x * x;
		return (int) ((((-42L * x * x_sq) >> 16) + ((64L * x_sq) >> 8)) / 22L);
	}

	/**
	 * Newton steps converge on the root of dist * 256, so the result is 16 times the distance:
	 * (0,0) to (3,4) goes 12, 272, 147, 95, 81, 80; five steps from dist / 2 may stop short for
	 * large distances.
	 */
	public static int approxDistance(int x1, int y1, int x2, int y2) {
		long dist, dx = Math.abs(x1 - x2), dy = Math.abs(y1 - y2);
		dist = (dx * dx) + (dy * dy);
		long m = dist >> 1;
		for (int ctr = 0; ((ctr < 5) && (m != 0)); ctr++) {
			m = (int) ((m + ((dist << 8) / m)) >> 1);
		}
		return (int) m;
	}

	public static boolean withinBounds(int x1, int y1, int x2, int y2, int maxDistX, int maxDistY) {
		// Both tests are strict, so a difference equal to the limit counts as out of bounds.
		if (Math.abs(x1 - x2) < maxDistX && Math.abs(y1 - y2) < maxDistY)
			return true;
		return false;
	}

	/**
	 * Boxes hold centre offsets at 0 and 1 and half sizes at 2 and 3; touching edges count as
	 * overlap.
	 */
	public static boolean overlaps(int[] pos1, int[] box1, int[] pos2, int[] box2) {
		int a = Math.abs(pos1[0] + box1[0] - (pos2[0] + box2[0]));
		int b = Math.abs(pos1[1] + box1[1] - (pos2[1] + box2[1]));
		if (a <= (box1[2] + box2[2])) {
			if (b <= (box1[3] + box2[3]))
				return true;
		}
		return false;
	}

	public static boolean hitTest(int x, int y, GameNode node) {
		int dx = Math.abs(node.position[0] + node.damageBox[0] - x);
		int dy = Math.abs(node.position[1] + node.damageBox[1] - y);
		// Inclusive, so a point on the box edge hits.
		if (dx <= node.damageBox[2]) {
			if (dy <= node.damageBox[3]) {
				return true;
			}
		}
		return false;
	}

	public static void drawBox(Graphics g, int[] pos, int[] box) {
		// Only box values are shifted right by KGame.shiftBits; pos is added unshifted.
		g.drawRect(pos[0] + ((box[0] - box[2]) >> KGame.shiftBits), pos[1] + ((box[1] - box[3]) >> KGame.shiftBits),
				(box[2] << 1) >> KGame.shiftBits, (box[3] << 1) >> KGame.shiftBits);
	}

	// Rethrows checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to the erased T lets any Throwable out undeclared; the
		// RuntimeException return type exists so callers can write throw and end control flow.
		throw (T) thrown;
	}

}
