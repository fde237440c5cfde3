import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, checked on the first level while the game is paused (so the game
 * loop leaves the scene alone): tiles, ladders, the camera's bounds and the save slot.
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
		return (Boolean) phone.call("KGame", "isSolid", column, row, x, y);
	}

	@Test
	public void cellsAreSolidByTheirHighBitAndHalfTilesOnTheirRightHalf()
	{
		assertTrue("the floor", solid(5, 11, -1, -1));
		assertFalse("open air", solid(5, 5, -1, -1));
		assertTrue("outside the map", solid(-1, 5, -1, -1));
		assertTrue(solid(40, 5, -1, -1));
		assertFalse("the ladder is no wall", solid(10, 9, -1, -1));
		// The half tile at column 6, row 10.
		assertEquals(8, phone.call("KGame", "getTileType", 6, 10));
		assertFalse("its left half", solid(6, 10, 6 * 256 + 100, 10 * 256 + 100));
		assertTrue("its right half", solid(6, 10, 6 * 256 + 200, 10 * 256 + 100));
		assertFalse("without a point, the cell alone counts", solid(6, 10, -1, -1));
	}

	@Test
	public void aLadderIsFoundInTheRowAboveTheFeet()
	{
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
		assertEquals(4, phone.getInt("LanguageReader", "langId"));
	}
}
