import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level jobs rest on, checked on the first level while the game is paused:
 * trigger conditions and flag masks, the link between triggers, spawn records and the actors
 * they spawn, and the guards of the tile collapse.
 */
public class LevelRulesTest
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

	private boolean condition(int flags, int mask, int condition)
	{
		phone.set("KGame", "flags", flags);
		return (Boolean) phone.call("KGame", "checkCondition", mask, condition);
	}

	@Test
	public void conditionsTestTheFlagsAgainstTheirMask()
	{
		assertTrue("mode 0 always holds", condition(0, 6, 0));
		assertTrue("mode 1, any bit", condition(2, 6, 1));
		assertFalse(condition(8, 6, 1));
		assertFalse("mode 1, all bits", condition(2, 6, 0x10001));
		assertTrue(condition(7, 6, 0x10001));
		assertTrue("mode 2 is the opposite", condition(8, 6, 2));
		assertFalse(condition(2, 6, 2));
		assertTrue("other modes hold", condition(0, 6, 5));
		assertFalse("an empty mask has no bit", condition(-1, 0, 1));
		assertTrue("but all of its bits", condition(0, 0, 0x10001));
		phone.set("KGame", "flags", 0);
	}

	@Test
	public void triggersSpawnTheirRecordsOnceUntilTheSpawnExpires()
	{
		int[] triggers = (int[]) phone.get("KGame", "triggers");
		int[] records = (int[]) phone.get("KGame", "spawnNodes");
		// The exit (id 1) has no records; the second trigger (id 2) has the one record with its id.
		assertEquals(0, triggers[12]);
		assertEquals(2, triggers[13 + 1]);
		assertEquals(0, triggers[13 + 11]);
		assertEquals(1, triggers[13 + 12]);
		assertEquals(1, records[0]);

		phone.call("KGame", "activateTrigger", 13, true);
		assertEquals("used", 3, records[0]);
		Object spawned = null;
		for (Object thug : phone.actors(2))
			if (((int[]) Phone.field(thug, "attributes"))[10] == 0)
				spawned = thug;
		int[] attributes = (int[]) Phone.field(spawned, "attributes");
		assertEquals("spawned actors expire", 4, attributes[1] & 4);

		int count = phone.actors(2).size();
		phone.call("KGame", "activateTrigger", 13, true);
		assertEquals("a used record spawns no more", count, phone.actors(2).size());
		try
		{
			phone.type("GameNode").getMethod("detach").invoke(spawned);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		assertEquals("an expired spawn frees its record", 1, records[0]);
	}

	@Test
	public void onlyOverlaidCellsCollapseAndOnlyOnce()
	{
		short[] map = (short[]) phone.get("KGame", "map");
		int[] pending = (int[]) phone.get("KGame", "pendingCollapse");
		phone.call("KGame", "collapseTile", 5, 10);
		assertEquals("no overlay, no change", 0, map[10 * 40 + 5]);
		pending[0] = 1;
		pending[1] = 1;
		phone.call("KGame", "collapseTile", 29, 10);
		assertEquals("a queued collapse blocks new ones", 0x481, map[10 * 40 + 29]);
		pending[0] = 0;
		pending[1] = 0;
		phone.set("KGame", "collapseDepth", 0);
		phone.call("KGame", "collapseTile", 29, 10);
		assertEquals(4, map[10 * 40 + 29]);
		phone.call("KGame", "collapseTile", 29, 10);
		assertEquals("collapsed once", 4, map[10 * 40 + 29]);
	}
}
