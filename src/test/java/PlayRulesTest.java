/*
 * Checks the game rules on one paused first level shared by every test, so a test that changes the
 * camera mode, the save slot, the weapon flags or the particles leaves that change for the tests
 * after it, and JUnit gives no fixed order. Static game methods are called through Phone.call by
 * name and argument count, and map coordinates use 256 units per cell. The grid-sprite helper
 * builds its own sprite stream from an ImageIO PNG, so the sprite loader can be tried without a
 * resource file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, checked on the first level while the game is paused (so the game
 * loop leaves the scene alone): tiles, ladders, the camera's bounds, the save slot, the aim's
 * number type, particles and sprite drawing.
 */
public class PlayRulesTest
{
	private static Phone phone;

	@BeforeClass
	public static void start()
	{
		phone = Phone.paused();
	}

	@AfterClass
	public static void stop()
	{
		phone.stop();
	}

	private boolean solid(int column, int row, int x, int y)
	{
		// The last two arguments are a point inside the cell; -1, -1 means there is no point, so
		// only the cell decides.
		return (Boolean) phone.call("KGame", "isSolid", column, row, x, y);
	}

	@Test
	public void cellsAreSolidByTheirHighBitAndHalfTilesOnTheirRightHalf()
	{
		assertTrue("the floor", solid(5, 11, -1, -1));
		assertFalse("open air", solid(5, 5, -1, -1));
		assertTrue("outside the map", solid(-1, 5, -1, -1));
		// Column -1 and column 40 both lie outside the 40-column map, so both count as solid.
		assertTrue(solid(40, 5, -1, -1));
		assertFalse("the ladder is no wall", solid(10, 9, -1, -1));
		// The half tile at column 6, row 10.
		assertEquals(8, phone.call("KGame", "getTileType", 6, 10));
		// In a 256-wide cell, an x offset of 100 falls in the left half and 200 in the right half.
		assertFalse("its left half", solid(6, 10, 6 * 256 + 100, 10 * 256 + 100));
		assertTrue("its right half", solid(6, 10, 6 * 256 + 200, 10 * 256 + 100));
		assertFalse("without a point, the cell alone counts", solid(6, 10, -1, -1));
	}

	@Test
	public void aLadderIsFoundInTheRowAboveTheFeet()
	{
		// The middle of column 10, tested with feet at the bottom of row 10, at the same feet one
		// column right, and with feet at the bottom of row 6.
		int ladderX = 10 * 256 + 128;
		assertTrue("at its foot", (Boolean) phone.call("GameActor", "isBlockedAbove", ladderX, 11 * 256 - 1));
		assertFalse("beside it", (Boolean) phone.call("GameActor", "isBlockedAbove", ladderX + 256, 11 * 256 - 1));
		assertFalse("above its top", (Boolean) phone.call("GameActor", "isBlockedAbove", ladderX, 7 * 256 - 1));
	}

	@Test
	public void theCameraStaysHalfAViewInsideTheMap()
	{
		int[] camera = (int[]) phone.get("KGame", "camera");
		int[] half = (int[]) phone.get("KGame", "viewExtents");
		// Mode 1 makes updateCamera clamp the position set just before it. The lower bound is the
		// half view held in viewExtents[2] and [3], and the upper bound is the map size (40 × 13
		// cells) minus the half view minus 32 across and 48 down.
		phone.set("KGame", "cameraMode", 1);
		phone.call("KGame", "setCamera", new int[] { -5000, -5000 });
		phone.call("KGame", "updateCamera");
		assertArrayEquals(new int[] { half[2], half[3] }, camera);
		phone.call("KGame", "setCamera", new int[] { 100000, 100000 });
		phone.call("KGame", "updateCamera");
		assertEquals(40 * 256 - half[2] - 32, camera[0]);
		assertEquals(13 * 256 - half[3] - 48, camera[1]);
	}

	@Test
	public void theSaveSlotKeepsTheUnlockedWeaponsAsBits()
	{
		// Weapon bits 2 | 16 turn on flags 1 and 4; flag 0 is true without a bit. The in-memory
		// values are zeroed first, so loadGame must read the stored slot, and it also resets
		// counter from 3 to 0.
		System.arraycopy(new int[] { 1, 3, 2, 2 | 16, 250, 4 }, 0, phone.get("ResourceManager", "saveGameValues"), 0, 6);
		phone.call("ResourceManager", "writeSaveGame");
		System.arraycopy(new int[6], 0, phone.get("ResourceManager", "saveGameValues"), 0, 6);
		phone.set("GameActor", "counter", 3);
		phone.call("KGame", "loadGame");
		assertArrayEquals(new boolean[] { true, true, false, false, true }, (boolean[]) phone.get("GameActor", "stateFlags"));
		assertEquals(0, phone.getInt("GameActor", "counter"));
		assertEquals(3, phone.getInt("KGame", "world"));
		assertEquals(2, phone.getInt("KGame", "level"));
		assertEquals(250, phone.getInt("KGame", "heroEnergy"));
		assertEquals(4, phone.getInt("LanguageReader", "storyIndex"));
	}

	/**
	 * The timeout fails the test if add or greaterThan with a NaN operand never returns.
	 */
	@Test(timeout = 20000)
	public void aNaNResultAddsAndComparesAtOnce() throws Exception
	{
		Class<?> decimal = phone.type("Decimal");
		Object five = decimal.getConstructor(long.class).newInstance(5L);
		// 5 / 0 gives NaN, which adds to NaN, counts as greater than 5 and is not negative.
		Object nan = decimal.getMethod("divide", decimal).invoke(five, decimal.getConstructor(long.class).newInstance(0L));
		assertEquals("NaN", decimal.getMethod("add", decimal).invoke(nan, five).toString());
		assertTrue((Boolean) decimal.getMethod("greaterThan", decimal).invoke(nan, five));
		assertFalse((Boolean) decimal.getMethod("greaterThan", decimal).invoke(five, nan));
		assertFalse((Boolean) decimal.getMethod("isNegative").invoke(nan));
	}

	@Test
	public void anEmittedParticleStartsOnItsFirstFrame() throws Exception
	{
		Object particles = ((Object[]) phone.get("KGame", "actors"))[phone.getInt("KGame", "effectIndex")];
		phone.type("ParticleSystem").getMethod("emit", int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(particles, 2000, 2000, 0, 0, 10, 0, 0, -1);
		// The new record is taken as the 10 ints just before nextSlot.
		int slot = (Integer) Phone.field(particles, "nextSlot") - 10;
		// Type 0's frame delay is 2: frame 0 in bits 0-7, the delay in bits 8-15.
		assertEquals(2 << 8, ((int[]) Phone.field(particles, "particleData"))[slot + 6]);
	}

	private Method draw() throws Exception
	{
		// The fourth int picks the frame: -1 for the hero's own sprite, or a cell number for the
		// grid sheet.
		return phone.type("Sprite").getMethod("draw", Graphics.class, int.class, int.class, int.class, boolean.class);
	}

	/** A two-frame grid sheet, 8 pixels a cell, red then green, without the slicing tag. */
	private Object gridSprite() throws Exception
	{
		// A 16 × 8 sheet: the left 8 pixels are red and the right 8 are green.
		BufferedImage sheet = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 8; y++)
				sheet.setRGB(x, y, x < 8 ? 0xFF0000 : 0x00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		byte[] file = png.toByteArray();
		// The stream holds the image without its 8-byte signature and 12-byte end chunk.
		int size = file.length - 20;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The header ends with the PNG length in four bytes, high byte first, e.g. a length of 300
		// is written 0, 0, 1, 44.
		stream.write(new byte[] { 2, 0, 8, 0, 8, 1, 3, 2, 8, 8, 0, 0, 0, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size });
		// Starts after the signature, and size stops the copy before the end chunk.
		stream.write(file, 8, size);
		stream.write(new byte[] { 0, 0, 0 });
		return phone.type("Sprite").getConstructor(InputStream.class).newInstance(new ByteArrayInputStream(stream.toByteArray()));
	}

	@Test
	public void mirroredFramesKeepTheTranslationAndGridFramesComeFromTheirCell() throws Exception
	{
		Image image = Image.createImage(16, 16);
		Graphics graphics = image.getGraphics();
		// Drawing the hero's sprite into a translated, clipped graphics must restore both the
		// translation and the clip afterward.
		graphics.translate(4, 5);
		graphics.setClip(0, 0, 8, 8);
		draw().invoke(Phone.field(phone.node("kaneIndex"), "sprite"), graphics, 0, 0, -1, false);
		assertEquals(4, graphics.getTranslateX());
		assertEquals(5, graphics.getTranslateY());
		assertEquals(0, graphics.getClipX());
		assertEquals(8, graphics.getClipHeight());

		// Frame 2 is drawn at the origin, and green in the top-left pixel shows it came from the
		// second cell.
		draw().invoke(gridSprite(), image.getGraphics(), 0, 0, 2, false);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("the second cell", 0x00FF00, pixel[0] & 0xFFFFFF);
	}
}
