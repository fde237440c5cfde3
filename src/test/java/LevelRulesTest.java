/*
 * Calls the game's own methods by name on one paused game shared by every test in the class, so no
 * frame runs between a call and its checks. The tests lean on the first level's fixed content:
 * trigger id 2 with its one spawn record, the hazard of type 13, the collapsible wall and the two
 * heroes. Tests that change flags or the collapse depth set them back to 0 at their end, since
 * JUnit may run the others in any order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level jobs rest on, checked on the first level while the game is paused:
 * trigger conditions and flag masks, the link between triggers, spawn records and the actors
 * they spawn, a brute's blow, and the guards of the tile collapse.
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
		// The flags are set first, since checkCondition tests them against the mask.
		phone.set("KGame", "flags", flags);
		return (Boolean) phone.call("KGame", "checkCondition", mask, condition);
	}

	@Test
	public void conditionsTestTheFlagsAgainstTheirMask()
	{
		// With mask 6: flags 2 share a bit, so mode 1 holds and flags 8 fail; mode 0x10001 needs
		// both bits, which 7 has and 2 lacks.
		assertTrue("mode 0 always holds", condition(0, 6, 0));
		assertTrue("mode 1, any bit", condition(2, 6, 1));
		assertFalse(condition(8, 6, 1));
		assertFalse("mode 1, all bits", condition(2, 6, 0x10001));
		assertTrue(condition(7, 6, 0x10001));
		assertTrue("mode 2 is the opposite", condition(8, 6, 2));
		assertFalse(condition(2, 6, 2));
		assertTrue("other modes hold", condition(0, 6, 5));
		// Mask 0 shares no bit even with flags -1, yet all of its (no) bits are in flags 0.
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
		// Record 0 reads 1 while free and 3 once used.
		assertEquals(1, records[0]);

		// 13 is where trigger id 2 starts in the array.
		phone.call("KGame", "activateTrigger", 13, true);
		assertEquals("used", 3, records[0]);
		Object spawned = null;
		// The spawned thug is told apart as the one whose attribute 10 is 0.
		for (Object thug : phone.actors(2))
			if (((int[]) Phone.field(thug, "attributes"))[10] == 0)
				spawned = thug;
		int[] attributes = (int[]) Phone.field(spawned, "attributes");
		assertEquals("spawned actors expire", 4, attributes[1] & 4);

		int count = phone.actors(2).size();
		phone.call("KGame", "activateTrigger", 13, true);
		assertEquals("a used record spawns no more", count, phone.actors(2).size());
		// Detaching the spawn frees its record for the next activation.
		detach(spawned);
		assertEquals("an expired spawn frees its record", 1, records[0]);
	}

	@Test
	public void onlyOverlaidCellsCollapseAndOnlyOnce()
	{
		short[] map = (short[]) phone.get("KGame", "map");
		int[] pending = (int[]) phone.get("KGame", "pendingCollapse");
		// Cell (5, 10) is open floor space with no overlay.
		phone.call("KGame", "collapseTile", 5, 10);
		assertEquals("no overlay, no change", 0, map[10 * 40 + 5]);
		// Two non-zero pending entries stand for a queued collapse.
		pending[0] = 1;
		pending[1] = 1;
		phone.call("KGame", "collapseTile", 29, 10);
		assertEquals("a queued collapse blocks new ones", 0x481, map[10 * 40 + 29]);
		pending[0] = 0;
		pending[1] = 0;
		// Depth 0 lets the call turn the cell into tile 4; a second call finds no overlay left.
		phone.set("KGame", "collapseDepth", 0);
		phone.call("KGame", "collapseTile", 29, 10);
		assertEquals(4, map[10 * 40 + 29]);
		phone.call("KGame", "collapseTile", 29, 10);
		assertEquals("collapsed once", 4, map[10 * 40 + 29]);

		// A deeper call at the map's corner looks for a neighbour to queue inside the map only.
		map[0] = 0x481;
		pending[0] = 0;
		pending[1] = 0;
		phone.set("KGame", "collapseDepth", 2);
		phone.call("KGame", "collapseTile", 0, 0);
		assertEquals(4, map[0]);
		map[0] = 0x81;
		phone.set("KGame", "collapseDepth", 0);
	}

	@Test
	public void aNodeReactingWithASpawnStartsTheRecordsOfItsTrigger()
	{
		int[] hazard = (int[]) Phone.field(phone.actors(13).get(0), "attributes");
		int[] saved = hazard.clone();
		// Flag 0x100 makes the hazard spawn the records of trigger id 2.
		hazard[3] = 0x100;
		hazard[5] = 3;
		hazard[9] = 2;
		int count = phone.actors(2).size();
		phone.set("KGame", "flags", 0x100);
		// One dependency pass with flag 0x100 set spawns one thug and marks the record used.
		phone.call("KGame", "updateDependencies");
		assertEquals(count + 1, phone.actors(2).size());
		assertEquals(3, ((int[]) phone.get("KGame", "spawnNodes"))[0]);
		// The spawn is removed and hazard, flags and prevFlags restored, leaving the level as
		// other tests expect.
		for (Object thug : phone.actors(2))
			if (((int[]) Phone.field(thug, "attributes"))[10] == 0)
				detach(thug);
		System.arraycopy(saved, 0, hazard, 0, saved.length);
		phone.set("KGame", "flags", 0);
		phone.set("KGame", "prevFlags", 0);
	}

	private void detach(Object node)
	{
		try
		{
			phone.type("GameNode").getMethod("detach").invoke(node);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void aBrutesBlowKnocksBackTheHeroItReaches() throws Exception
	{
		Object kane = phone.node("kaneIndex");
		Object lynch = phone.node("lynchIndex");
		int kaneState = ((int[]) Phone.field(kane, "attributes"))[26];
		// A brute (type 3) on the floor of column 30, far from the first hero at column 3.
		phone.call("KGame", "spawnActor", 30 * 256, 11 * 256 - 1, 3);
		Object brute = phone.actors(3).get(0);
		int[] lynchBox = (int[]) Phone.field(lynch, "damageBox");
		int[] savedBox = lynchBox.clone();
		// The second hero stands at the brute, his box wide enough to hold its blow.
		System.arraycopy((int[]) Phone.field(brute, "position"), 0, Phone.field(lynch, "position"), 0, 2);
		// 4096 is 16 tiles of 256, a box placed where the brute stands.
		System.arraycopy(new int[] { 0, 0, 4096, 4096 }, 0, lynchBox, 0, 4);
		((int[]) Phone.field(brute, "attributes"))[26] = 2;
		phone.type("GameNode").getField("frame").set(brute, 3);
		phone.type("GameNode").getField("selected").set(brute, false);
		phone.type("GameActor").getMethod("updateAi").invoke(brute);
		// The box is put back before the asserts, so a failure cannot leave it wide.
		System.arraycopy(savedBox, 0, lynchBox, 0, 4);
		// The blow leaves the second hero in state 5 with timer 1 at -37.
		assertEquals(5, ((int[]) Phone.field(lynch, "attributes"))[26]);
		assertEquals(-37, ((int[]) Phone.field(lynch, "timers"))[1]);
		assertEquals("the first hero, out of reach, is left alone", kaneState, ((int[]) Phone.field(kane, "attributes"))[26]);
	}
}
