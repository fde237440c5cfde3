/*
 * Runs checks inside the started MIDlet through the Phone harness, calling ResourceManager and
 * LanguageReader members by name. It tests that settings round-trip through the "settings" record
 * store, that language files parse, and that padded text draws. Phone starts once for all tests,
 * gets five frames, and stops afterwards, so the tests share one MIDlet's state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The record-store and text-file rules the menus rest on, run inside the started MIDlet. */
public class StoreAndTextRulesTest
{
	private static Phone phone;

	@BeforeClass
	public static void start()
	{
		phone = Phone.start();
		phone.frames(5);
	}

	@AfterClass
	public static void stop()
	{
		phone.stop();
	}

	private int[] settings()
	{
		// Cloned so the comparison uses a snapshot, not the array the calls below write into.
		return ((int[]) phone.get("ResourceManager", "settingValues")).clone();
	}

	private void setSettings(int... values)
	{
		// Writes into the MIDlet's array in place; only the first values.length entries change.
		System.arraycopy(values, 0, phone.get("ResourceManager", "settingValues"), 0, values.length);
	}

	@Test
	public void settingsSurviveTheStoreAndABadStoreGivesTheDefaults() throws Exception
	{
		setSettings(129, 1, 2);
		phone.call("ResourceManager", "writeSettings");
		setSettings(0, 0, 0);
		phone.call("ResourceManager", "readSettings");
		assertArrayEquals(new int[] { 129, 1, 2 }, settings());

		// A store holding another number of records is ignored.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		// Leaves two of the three records, so the next read must fall back to the defaults 2, 0,
		// -1.
		store.deleteRecord(3);
		store.closeRecordStore();
		phone.call("ResourceManager", "readSettings");
		assertArrayEquals(new int[] { 2, 0, -1 }, settings());

		// The next write recreates it whole.
		setSettings(3, 0, 1);
		phone.call("ResourceManager", "writeSettings");
		store = RecordStore.openRecordStore("settings", false);
		assertEquals(3, store.getNumRecords());
		store.closeRecordStore();

		RecordStore.deleteRecordStore("settings");
		setSettings(0, 0, 0);
		phone.call("ResourceManager", "readSettings");
		assertArrayEquals(new int[] { 2, 0, -1 }, settings());
	}

	private String[] read(String text, boolean byteOrderMark) throws Exception
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
		byte[] file = new byte[body.length + 2];
		// Without the mark, the first two bytes still decode as a UTF-16LE quote, so only the
		// missing FF FE makes readStrings reject it.
		file[0] = (byte) (byteOrderMark ? 0xFF : '"');
		file[1] = (byte) (byteOrderMark ? 0xFE : 0);
		System.arraycopy(body, 0, file, 2, body.length);
		return (String[]) phone.call("LanguageReader", "readStrings", new DataInputStream(new ByteArrayInputStream(file)));
	}

	@Test
	public void languageFilesAreReadLineByLine() throws Exception
	{
		// The count is 3. The unquoted line is skipped, only the first quoted string per line is
		// kept, \n and \t escapes become characters, and raw CR and LF inside quotes are dropped.
		String[] strings = read("\"3\"\r\n// no quote here\r\n\"ONE\" \"IGNORED\"\r\n\"TWO\\nLINES\\t\"\r\n\"A\rB\nC\"\r\n", true);
		assertArrayEquals(new String[] { "ONE", "TWO\nLINES\t", "ABC" }, strings);
		// A file that ends early leaves the rest null.
		assertArrayEquals(new String[] { "ONLY", null }, read("\"2\"\r\n\"ONLY\"\r\n", true));
		assertNull("no byte-order mark", read("\"1\"\r\n\"X\"\r\n", false));
		assertNull("a count that is no number", read("\"MANY\"\r\n\"X\"\r\n", true));
	}

	@Test
	public void paddedTextDrawsAShortStringThenBlanks()
	{
		phone.call("FontRenderer", "setFontMode", 129);
		// Passes if drawing "AB" padded to width 5 throws nothing.
		phone.call("FontRenderer", "drawTextPadded", Image.createImage(100, 20).getGraphics(), 0, 0, "AB", 5);
	}
}
