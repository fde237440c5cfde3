/*
 * Drives the game on the first level that DataGen writes, where each thing sits at a known column,
 * and checks each job by reading and setting the game's fields by name through Phone. Every test
 * starts its own game, with play or Phone.paused, and stop closes it after each test, so no state
 * carries over. Where a job needs the hero somewhere, the test sets his position directly, then
 * runs frames, presses keys or waits with a time limit until a condition on the fields holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs that rest on the first level's content, and progress: enemies, pickups, the switch,
 * triggers and events, messages, explosives, next level and world, death, cheats, and the host's
 * pause, resume and destroy.
 */
public class LevelJobsTest
{
	/**
	 * The feet height on row 10, the room's floor: (10 + 1) * 256 - 1 = 2815, the value DataGen's
	 * records use.
	 */
	private static final int FLOOR = 11 * 256 - 1;

	/**
	 * Null until a test starts a game, so stop skips a test that failed before one existed.
	 */
	private Phone phone;

	@After
	public void stop()
	{
		if (phone != null)
			phone.stop();
	}

	private void play()
	{
		phone = Phone.playing();
	}

	/**
	 * Index 16 is the value these tests treat as the hero's health: 200 after a level loads, as
	 * the retry test checks.
	 */
	private int[] kane()
	{
		return (int[]) Phone.field(phone.node("kaneIndex"), "attributes");
	}

	/** Puts the hero on the floor of the given column, as if he had walked there. */
	private void moveKaneTo(int column) throws Exception
	{
		// Column 12 gives x = 12 * 256 + 128 = 3200, the middle of the cell; nothing walks, so
		// what stands at that column reacts on the next frames.
		phone.type("GameNode").getMethod("setPosition", int.class, int.class).invoke(phone.node("kaneIndex"), column * 256 + 128, FLOOR);
	}

	/** The first live actor of the given type, or null. */
	private Object actor(int type)
	{
		java.util.List<Object> actors = phone.actors(type);
		return actors.isEmpty() ? null : actors.get(0);
	}

	private void await(String what, Callable<Boolean> condition)
	{
		// Each wait gets a 20000 ms limit and a description of what it waits for.
		phone.waitFor(what, condition, 20000);
	}

	@Test
	public void enemiesMoveShootTakeHitsDieAndDrop() throws Exception
	{
		play();
		// The thug at column 19 was written with drop 2, so it should leave a type 23 crate.
		final Object thug = actor(2);
		final int[] thugAttributes = (int[]) Phone.field(thug, "attributes");
		final int[] thugPosition = (int[]) Phone.field(thug, "position");
		final int startX = thugPosition[0];
		// Column 14 is near enough for the thug to start moving; at column 17 its shots reach the
		// hero.
		moveKaneTo(14);
		await("the enemy moving", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return thugPosition[0] != startX;
			}
		});
		moveKaneTo(17);
		await("the enemy's shots to hit", new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Health starts at 200, so any hit shows as a smaller value.
				return kane()[16] < 200;
			}
		});
		// Four frames of fire must bring the thug below 30; thirty more finish it.
		phone.hold(Phone.FIRE, 4);
		assertTrue("the hero's shots hit", thugAttributes[16] < 30);
		phone.hold(Phone.FIRE, 30);
		// Where the enemy stands until it is gone: the node's position is cleared when it is released.
		final int[] dropX = new int[1];
		await("the enemy dying", new Callable<Boolean>()
		{
			public Boolean call()
			{
				if (actor(2) != null)
					dropX[0] = thugPosition[0];
				// Done once the node's attributes are gone, or once its health is 0 and no type 2
				// actor is left.
				return Phone.field(thug, "attributes") == null || thugAttributes[16] == 0 && actor(2) == null;
			}
		});
		phone.waitFor("the drop where the enemy fell", new Callable<Boolean>()
		{
			public Boolean call()
			{
				// x / 256 is the cell, so a crate anywhere in the enemy's last column counts.
				for (Object crate : phone.actors(23))
					if (((int[]) Phone.field(crate, "position"))[0] / 256 == dropX[0] / 256)
						return true;
				return false;
			}
		}, 5000);
	}

	@Test
	public void pickupsRaiseWhatTheyShouldUpToTheirCaps() throws Exception
	{
		play();
		// Column 12 holds pickup type 23; from 150 it only reaches 200.
		kane()[16] = 150;
		moveKaneTo(12);
		phone.frames(5);
		assertEquals("half the maximum, capped", 200, kane()[16]);
		// Column 13 holds type 24: 800 energy reaches 1000 and the pickup is gone afterwards.
		phone.set("KGame", "heroEnergy", 800);
		moveKaneTo(13);
		phone.frames(5);
		assertEquals(1000, phone.getInt("KGame", "heroEnergy"));
		assertNull(actor(24));
		// Column 14 holds type 27: energy goes from 300 to 400, weapon flag 2 is set and counter
		// reads 2.
		phone.set("KGame", "heroEnergy", 300);
		moveKaneTo(14);
		phone.frames(5);
		assertEquals(400, phone.getInt("KGame", "heroEnergy"));
		assertTrue(((boolean[]) phone.get("GameActor", "stateFlags"))[2]);
		assertEquals(2, phone.getInt("GameActor", "counter"));
	}

	@Test
	public void theSwitchSetsAFlagThatTurnsTheHazardOffAndATriggerSpawns() throws Exception
	{
		play();
		// The hazard at column 18 starts on: its attribute 34 is 1.
		int[] hazard = (int[]) Phone.field(actor(13), "attributes");
		assertEquals(1, hazard[34]);
		// Column 16 is the switch; FIRE uses it, which sets flag 2.
		moveKaneTo(16);
		phone.frames(3);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.getInt("KGame", "flags") & 2);
		phone.frames(3);
		// The hazard reacts on a following frame, so frames run before this check.
		assertEquals("turned off", 0, hazard[34]);
		assertEquals(1, hazard[26]);

		// Trigger id 2 covers columns 20 and 21; stepping in must add one thug.
		int thugs = phone.actors(2).size();
		moveKaneTo(20);
		phone.frames(8);
		assertEquals("the trigger spawned its record", thugs + 1, phone.actors(2).size());
		// The record reads 3 once used, 1 before.
		assertEquals(3, ((int[]) phone.get("KGame", "spawnNodes"))[0]);

		// An enemy gone from among the slots leaves a gap: the sort packs the live actors, each
		// into one slot.
		phone.type("GameNode").getMethod("detach").invoke(actor(2));
		// Forces a sort; the identity set makes one node in two slots fail.
		phone.set("KGame", "sortPending", true);
		phone.frames(2);
		Object[] actors = (Object[]) phone.get("KGame", "actors");
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (int slot = 48; slot < 96; slot++)
			if (actors[slot] != null)
				assertTrue("slot " + slot, seen.add(actors[slot]));
	}

	@Test
	public void dialogPagesForwardAndTheStoryAdvances() throws Exception
	{
		play();
		// Column 22 is trigger id 3, setting flag 4, whose event opens a dialog of type 0.
		moveKaneTo(22);
		await("the dialog", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "state") == 1 && phone.getInt("KGame", "messageAlpha") == 256;
			}
		});
		assertEquals(0, phone.getInt("KGame", "messageType"));
		assertNotNull(phone.get("KGame", "dialogSprite"));
		// FIRE turns to page 2; RIGHT_SOFT then closes the dialog back to state 0.
		phone.press(Phone.FIRE);
		assertEquals(2, phone.getInt("KGame", "messagePage"));
		phone.press(Phone.RIGHT_SOFT);
		await("the dialog closing", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "state") == 0;
			}
		});

		// Column 24 is trigger id 4, setting flag 8, whose event shows message type 2 with a
		// picture.
		moveKaneTo(24);
		await("the story message", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "state") == 1 && phone.getInt("KGame", "messageAlpha") == 256;
			}
		});
		assertEquals(2, phone.getInt("KGame", "messageType"));
		assertNotNull("the chapter picture", phone.get("KGame", "overlaySprite"));
		assertEquals(0, phone.getInt("LanguageReader", "storyIndex"));
		// Three FIRE presses page through and close the story, moving storyIndex from 0 to 1.
		for (int page = 0; page < 3; page++)
			phone.press(Phone.FIRE);
		await("the story message closing", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "state") == 0;
			}
		});
		assertEquals(1, phone.getInt("LanguageReader", "storyIndex"));
	}

	private short cell(int column, int row)
	{
		// 40 is the room width DataGen writes, so the cell is at row * 40 + column.
		return ((short[]) phone.get("KGame", "map"))[row * 40 + column];
	}

	@Test
	public void theExplosiveCollapsesTheWallOverSeveralFrames() throws Exception
	{
		phone = Phone.paused();
		// DataGen writes 0x81 with area overlay 4 here; the map holds both as 0x481.
		assertEquals(0x481, cell(28, 10));
		Object barrel = actor(18);
		// Blown up while the game is paused, so that no frame runs before the first reads.
		phone.type("GameNode").getMethod("doHarm", int.class).invoke(barrel, 16);
		assertEquals("next to the barrel at once", 4, cell(28, 10));
		assertEquals("the rest on later frames", 0x481, cell(29, 8));
		// Menu 5, choice 16, the same pick the host test uses to get back to play.
		phone.choose(5, 16);
		phone.awaitPlay();
		phone.frames(10);
		for (int row = 8; row <= 10; row++)
		{
			assertEquals(4, cell(28, row));
			assertEquals(4, cell(29, row));
		}
		// Row 11 lies outside the 2x3 area at (28, 8), so it keeps plain 0x81.
		assertEquals("the floor has no overlay", 0x81, cell(28, 11));
		assertFalse((Boolean) phone.call("KGame", "isSolid", 29, 9, -1, -1));
	}

	@Test
	public void theExitLoadsTheNextLevelsThenWorldsThenEndsTheGame() throws Exception
	{
		play();
		// Column 37 lies in the exit trigger, which covers columns 36 to 38.
		moveKaneTo(37);
		await("level 0-1, saved", new Callable<Boolean>()
		{
			public Boolean call()
			{
				int[] save = (int[]) phone.get("ResourceManager", "saveGameValues");
				return phone.getInt("KGame", "level") == 1 && save[0] == 1 && save[2] == 1;
			}
		});
		phone.awaitPlay();

		// The last level of world 0 leads to world 1 and its pack.
		final Object pack = phone.get("GameState", "gameWorldPack");
		// World 0 has levels 0 to 6, so finishing level 6 leads to world 1, level 0.
		phone.set("KGame", "level", 6);
		phone.awaitHero(8);
		moveKaneTo(37);
		await("world 1 and its pack", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "world") == 1 && phone.getInt("KGame", "level") == 0
						&& pack != phone.get("GameState", "gameWorldPack");
			}
		});
		phone.awaitPlay();

		// Past the last level of the last world the game is complete.
		phone.set("KGame", "world", 4);
		phone.set("KGame", "level", 11);
		phone.awaitHero(8);
		moveKaneTo(37);
		phone.awaitMenu(0);
		assertEquals(3, phone.getInt("GameState", "state"));
		assertEquals(0, ((int[]) phone.get("ResourceManager", "saveGameValues"))[0]);
	}

	@Test
	public void deathOffersARetryThatReloadsTheLevel() throws Exception
	{
		play();
		// With health 1, harm 5 kills the hero, opening menu 9 with KGame state 5.
		kane()[16] = 1;
		phone.type("GameNode").getMethod("doHarm", int.class).invoke(phone.node("kaneIndex"), 5);
		phone.awaitMenu(9);
		assertEquals(5, phone.getInt("KGame", "state"));
		// Choice 2 retries: level 0 reloads with health back at 200.
		phone.choose(9, 2);
		phone.awaitPlay();
		assertEquals(200, kane()[16]);
		assertEquals(0, phone.getInt("KGame", "level"));

		kane()[16] = 1;
		phone.type("GameNode").getMethod("doHarm", int.class).invoke(phone.node("kaneIndex"), 5);
		// Choice 3 leaves to menu 0 instead.
		phone.choose(9, 3);
		phone.awaitMenu(0);
	}

	private void type(String digits)
	{
		for (char digit : digits.toCharArray())
			phone.press(digit);
	}

	@Test
	public void cheatsTypedWhileAiming()
	{
		play();
		// '#' starts aiming; codes are typed as digits while aiming.
		phone.press('#');
		// Grants weapons 1 to 4; the next code enables cheats and the one after finishes the
		// level.
		type("0254860");
		boolean[] weapons = (boolean[]) phone.get("GameActor", "stateFlags");
		assertTrue(weapons[1] && weapons[2] && weapons[3] && weapons[4]);
		type("0728260");
		assertTrue((Boolean) phone.get("KGame", "cheatEnabled"));
		type("0567580");
		await("the next level", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "level") == 1;
			}
		});
		phone.awaitPlay();
		phone.awaitHero(8);
		// Aiming again before the code that moves to the next world.
		phone.press('#');
		type("0567960");
		await("the next world", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.getInt("KGame", "world") == 1 && phone.getInt("KGame", "level") == 0;
			}
		});
	}

	@Test
	public void theHostPausesResumesAndDestroysTheGame()
	{
		play();
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Calls the MIDlet lifecycle as the host would: pausing sets KGame state 2 and clears the
		// held keys.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEquals(2, phone.getInt("KGame", "state"));
		assertEquals(0, phone.getInt("FontRenderer", "heldMask"));
		try
		{
			// startApp declares a checked exception, turned into a test failure.
			MIDletBridge.getMIDletAccess(midlet).startApp();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		assertTrue((Boolean) phone.get("GameState", "ready"));
		// Resuming shows menu 5, and choice 16 returns to play.
		phone.awaitMenu(5);
		phone.choose(5, 16);
		phone.awaitPlay();
		// After stop the MIDlet is destroyed and Main.instance is cleared.
		phone.stop();
		assertTrue(phone.destroyed());
		assertNull(phone.get("Main", "instance"));
	}
}
