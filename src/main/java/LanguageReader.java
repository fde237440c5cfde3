/*
 * Loads a table of strings from a little-endian UTF-16 text stream and serves them by index.
 * readStrings checks the byte-order mark and takes the first quoted token as the string count. It
 * then calls readToken once per line and keeps each line's quoted text. readToken hands its result
 * back through the shared static fields charBuffer, tokenStart, tokenEnd and stringReady, so the
 * two methods must run on one thread in that order. Loading progress goes to ResourceManager, and
 * getString and releaseStrings work on the static strings array.
 */
import java.io.DataInputStream;

public final class LanguageReader
{
	public static final int[][] dialogTable = new int[][] { { 0, 40, 1, 41, 0, 42, 1, 43, 0, 44, 1, 45, 0, 46, 1, 47 }, { 0, 48, 1, 49, 0, 50 }, { 0, 51, 2, 52 }, { 1, 53, 2, 54 }, { 0, 55, 2, 56, 2, 57 }, { 0, 58, 1, 59 }, { 1, 60, 0, 61, 1, 62, 0, 63 }, { 0, 64, 2, 65 }, { 0, 66, 1, 67 }, { 0, 68 }, { 0, 69, 1, 70, 0, 71 }, { 0, 72, 1, 73, 0, 74, 1, 75 }, { 0, 76, 1, 77 }, { 0, 78, 2, 79 }, { 0, 80, 1, 81 }, { 0, 82, 1, 83, 0, 84, 1, 85 }, { 1, 86, 0, 87, 1, 88, 0, 89 }, { 0, 90, 0, 91, 1, 92, 0, 93 }, { 0, 94, 1, 95, 0, 96, 1, 97, 0, 98 }, { 0, 99, 1, 100, 0, 101, 1, 102 }, { 1, 103, 0, 104, 1, 105 }, { 1, 106, 0, 107, 1, 108, 0, 109, 1, 110, 0, 111, 1, 112, 0, 113, 1, 114 }, { 1, 115, 0, 116, 1, 117, 0, 118 }, { 0, 119, 1, 120, 0, 121, 1, 122 }, { 1, 123, 2, 124, 0, 125 }, { 0, 126, 1, 127, 0, 128 }, { 0, 126, 1, 127, 0, 128, 1, 129 }, { 1, 133, 0, 134, 1, 135, 0, 136 }, { 1, 137, 0, 138, 1, 139, 0, 140 }, { 0, 141, 1, 142 }, { 0, 143, 1, 144, 0, 145 }, { 0, 146, 1, 147 }, { 1, 148, 0, 149, 1, 150 }, { 1, 151, 0, 152, 1, 153, 0, 154 }, { 0, 155, 1, 156, 0, 157, 1, 158 }, { 1, 159, 0, 160, 1, 161, 0, 162, 1, 163 }, { 1, 164, 0, 165, 2, 166 }, { 1, 167, 0, 168 }, { 0, 169, 1, 170 }, { 0, 171, 1, 172 }, { 0, 173 } };

	public static final int[] storyChapters = new int[] { 1, 1, 2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5 };

	public static int storyIndex = 0;
	static String[] strings = null;
	static String[] pendingStrings = null;
	/**
	 * Set by readToken when a closing quote ends a token; readStrings clears it after copying the
	 * token out.
	 */
	private static boolean stringReady;
	private static int tokenStart;
	private static int tokenEnd;
	public static int loadedLanguage;
	/**
	 * Holds the current line's quoted text; characters past its 2048 slots are dropped with a
	 * message.
	 */
	private static char[] charBuffer = new char[2048];

	static String[] readStrings(DataInputStream inputStream)
	{
		if (inputStream != null)
			try
			{
				// readUnsignedShort is big-endian, so 65534 means the stream starts with bytes
				// 0xFF 0xFE, the little-endian byte-order mark that readToken's low-byte-first
				// decoding expects.
				int mark = inputStream.readUnsignedShort();
				int count = 0;
				String countText;
				if (mark != 65534)
				{
					System.out.println("Not a valid unicode file");
					return null;
				}
				if (!readToken(inputStream))
				{
					return null;
				}

				// The first line must hold the count in quotes; a line without one leaves an empty
				// token, parseInt throws and the catch below yields null.
				int total = Integer.parseInt(countText = new String(charBuffer, tokenStart, tokenEnd - tokenStart));
				System.out.println("numStrings: " + total + " (" + countText + ")");

				String[] result = new String[total];
				// Lines without a closed quote add nothing. If the stream ends early, readToken
				// returns false and the remaining entries of result stay null.
				while ((count < total) && (readToken(inputStream))) {
					if (stringReady)
					{
						result[(count++)] = new String(charBuffer, tokenStart, tokenEnd - tokenStart);
						System.out.println("string: " + result[(count - 1)]);
						stringReady = false;
					}
					// Progress runs from 0 to 256; for example, 3 of 12 strings gives 64. A total of
					// 0 skips the loop, so there is no division by zero.
					ResourceManager.updateProgress((count << 8) / total);
				}
				ResourceManager.endStep();
				return result;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return null;
	}

	// Reads one CRLF-terminated line of little-endian UTF-16 text; the quoted part becomes the current token.
	private static boolean readToken(DataInputStream inputStream)
	{
		try
		{
			char previous = ' ';
			int length = 0;
			int inQuote = 0;
			char c;

			stringReady = false;
			tokenStart = 0;
			tokenEnd = 0;
			// Each character is two bytes, low byte first. Only a CR followed by LF ends the line;
			// a lone LF does not.
			while ((c = (char)(inputStream.readUnsignedByte() + (inputStream.readUnsignedByte() << 8))) != '\n' || previous != '\r')
			{
				if ((c != '\n') && (c != '\r'))
				{
					if (inQuote != 0)
					{
						if (c == '"')
						{
							inQuote = 0;
							tokenEnd = length;
							stringReady = true;
						} else if (length < charBuffer.length) {
							// An escape overwrites the stored backslash; an unrecognized escape
							// keeps the backslash and drops the following character.
							if (previous == '\\') {
								// the backslash is already stored; replace it with the escaped character
								if (c == 'n') {
									charBuffer[length - 1] = '\n';
								} else if (c == 'b') {
									charBuffer[length - 1] = '\b';
								} else if (c == 't') {
									charBuffer[length - 1] = '\t';
								} else {
									System.out.println("encountered unrecognized escape character! :" + previous + c);
								}
							} else
								charBuffer[(length++)] = c;
						}
						else
						{
							System.out.println("KLanguage.buffer overflow!");
						}
					} else if ((c == '"') && (!stringReady))
					{
						inQuote = 1;
						tokenStart = length;
					}
				}
				previous = c;
			}
			return true;
		} catch (Exception e) {
			System.out.println("Exception: " + e.toString());

			e.printStackTrace();
		}return stringReady;
	}

	static void releaseStrings()
	{
		if (strings != null)
		{
			for (int i = 0; i < strings.length; i++)
				strings[i] = null;
			// Afterwards getString returns "langfault" for every index.
			strings = null;
		}
	}

	public static String getString(int index) {
		if ((strings == null) || (index >= strings.length))
		{
			return "langfault";
		}
		return strings[index];
	}
}
