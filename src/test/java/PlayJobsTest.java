/*
 * Plays the game through the Phone harness: new game, continue from a save, the hero's moves,
 * shooting, the weapon wheel, the second hero, the pause menu and sound. Each test builds its own
 * phone, either from Phone.playing (a new game with the hero idle in state 8) or from
 * startWithSave, which stores a save slot before the first-run prompts. Actor arrays such as
 * position and attributes are fetched once and then watched across frames, so the checks rely on
 * the game updating those arrays in place. Positions use 256 units per map cell, with y growing
 * downward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.junit.After;
import org.junit.Test;

/** The play jobs: new game, continue, moving, shooting, weapons, the second hero, pause, sound. */
public class PlayJobsTest
{
	/** The floor's top row of cells is row 11: feet stand at the last unit of row 10. */
	private static final int FLOOR = 11 * 256 - 1;
	/**
	 * MIDP number and pound key codes equal their characters' codes, so these are passed to the
	 * display unchanged.
	 */
	private static final int KEY_0 = '0', KEY_1 = '1', KEY_3 = '3', KEY_POUND = '#';

	private Phone phone;

	@After
	public void stop()
	{
		if (phone != null)
			phone.stop();
	}

	/**
	 * Finds the actor in the KGame.actors slot named by the index field and returns one of its int
	 * arrays, the live one.
	 */
	private int[] of(String node, String field)
	{
		return (int[]) Phone.field(phone.node(node), field);
	}

	/**
	 * Five frames let start-up finish loading the save values before they are overwritten; the
	 * rest of the array is left as it was. Storing the save before firstRun makes the main menu
	 * see it.
	 */
	private Phone startWithSave(int... save)
	{
		phone = Phone.start();
		phone.frames(5);
		System.arraycopy(save, 0, phone.get("ResourceManager", "saveGameValues"), 0, save.length);
		phone.call("ResourceManager", "writeSaveGame");
		phone.firstRun(0, true);
		return phone;
	}

	@Test
	public void newGameLoadsTheFirstLevelWithBothHeroesAndTheHud()
	{
		phone = Phone.playing();
		assertEquals(0, phone.getInt("KGame", "world"));
		assertEquals(0, phone.getInt("KGame", "level"));
		assertEquals(48, phone.getInt("KGame", "kaneIndex"));
		assertEquals(49, phone.getInt("KGame", "lynchIndex"));
		assertEquals(FLOOR, of("kaneIndex", "position")[1]);
		assertEquals(FLOOR, of("lynchIndex", "position")[1]);
		assertTrue((Boolean) Phone.field(phone.node("kaneIndex"), "onGround"));
		assertEquals("HERO ONE", phone.call("LanguageReader", "getString", 21));
		// The name bars and the energy bar have a height.
		assertTrue(phone.getInt("KGame", "UNIT_TWO_THIRDS") - 4 > 0);
		assertTrue(phone.getInt("KGame", "UNIT_QUARTER") - 2 > 0);
		// A new game leaves save value 0 at 0.
		assertEquals(0, ((int[]) phone.get("ResourceManager", "saveGameValues"))[0]);
	}

	@Test
	public void newGameOverASaveAsksFirst()
	{
		// With a save present, Play opens menu 1; id 23 asks again in menu 10, and id 2 confirms,
		// so the saved world 2 gives way to world 0, level 0 and full energy 500.
		startWithSave(1, 2, 1, 0, 300, 0);
		phone.choose(0, 5);
		phone.choose(1, 23);
		phone.choose(10, 2);
		phone.awaitPlay();
		assertEquals(0, phone.getInt("KGame", "world"));
		assertEquals(0, phone.getInt("KGame", "level"));
		assertEquals(500, phone.getInt("KGame", "heroEnergy"));
	}

	@Test
	public void continueLoadsTheSavedLevel()
	{
		// Save layout as these asserts read it: value 1 is the world, 2 the level, 3 the weapon
		// bits (6 = bits 1 and 2), 4 the energy and 5 the story index. Id 24 continues.
		startWithSave(1, 1, 2, 6, 300, 3);
		phone.choose(0, 5);
		phone.choose(1, 24);
		phone.awaitPlay();
		assertEquals(1, phone.getInt("KGame", "world"));
		assertEquals(2, phone.getInt("KGame", "level"));
		assertEquals(300, phone.getInt("KGame", "heroEnergy"));
		boolean[] weapons = (boolean[]) phone.get("GameActor", "stateFlags");
		assertTrue(weapons[1] && weapons[2] && !weapons[3]);
		assertEquals(3, phone.getInt("LanguageReader", "storyIndex"));
	}

	@Test
	public void theHeroWalksCrouchesJumpsAndClimbs() throws Exception
	{
		phone = Phone.playing();
		int[] position = of("kaneIndex", "position");
		int[] attributes = of("kaneIndex", "attributes");
		int startX = position[0];
		int cameraX = ((int[]) phone.get("KGame", "camera"))[0];
		phone.hold(Phone.RIGHT, 10);
		// Ten frames of RIGHT must carry the hero more than one cell.
		assertTrue(position[0] > startX + 256);
		// Bit 8 of attributes[2] is clear while facing right.
		assertEquals(0, attributes[2] & 8);
		assertTrue("the camera follows", ((int[]) phone.get("KGame", "camera"))[0] > cameraX);
		int rightX = position[0];
		phone.hold(Phone.LEFT, 10);
		assertTrue(position[0] < rightX);
		assertEquals("facing left, drawn mirrored", 8, attributes[2] & 8);
		// The hero must be idle again before DOWN crouches; crouching is state 2.
		phone.awaitHero(8);

		phone.hold(Phone.DOWN, 3);
		assertEquals(2, attributes[26]);
		// UP stands up from the crouch, and jumps once standing.

		phone.hold(Phone.UP, 8);
		// The smallest y over 12 frames is the jump's top, and it must be more than a cell above
		// the floor.
		int jumpTop = FLOOR;
		for (int i = 0; i < 12; i++)
		{
			jumpTop = Math.min(jumpTop, position[1]);
			phone.frames(1);
		}
		assertTrue("jumped", jumpTop < FLOOR - 256);
		phone.awaitHero(8);
		assertEquals(FLOOR, position[1]);

		int x = position[0];
		// KEY_3 gives state 6 and carries the hero right; KEY_1 carries him left.
		phone.hold(KEY_3, 2);
		assertEquals(6, attributes[26]);
		phone.awaitHero(8);
		assertTrue(position[0] > x);
		x = position[0];
		phone.hold(KEY_1, 2);
		phone.awaitHero(8);
		assertTrue(position[0] < x);

		// At the foot of the ladder (column 10), UP climbs.
		phone.type("GameNode").getMethod("setPosition", int.class, int.class).invoke(phone.node("kaneIndex"), 10 * 256 + 128, FLOOR);
		phone.hold(Phone.UP, 20);
		assertEquals(7, attributes[26]);
		assertTrue(position[1] < FLOOR - 256);
	}

	@Test
	public void fireShootsAndTheWheelChoosesAnUnlockedWeapon()
	{
		phone = Phone.playing();
		phone.hold(Phone.FIRE, 8);
		assertTrue("bullets fly", liveParticles() > 0);
		assertEquals("weapon 0 costs nothing", 500, phone.getInt("KGame", "heroEnergy"));

		((boolean[]) phone.get("GameActor", "stateFlags"))[2] = true;
		phone.press(KEY_0);
		assertEquals(4, phone.getInt("KGame", "state"));
		// LEFT moves to the next weapon and RIGHT to the one before, wrapping.
		phone.press(Phone.RIGHT);
		// GameActor.counter is the highlighted weapon among five: RIGHT from 0 wraps to 4, then
		// two LEFT presses go 4 → 0 → 1.
		assertEquals(4, phone.getInt("GameActor", "counter"));
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		assertEquals(1, phone.getInt("GameActor", "counter"));
		phone.press(Phone.FIRE);
		// FIRE on a locked weapon keeps attributes[28], the hero's weapon, at 0; LEFT then moves
		// to weapon 2, which FIRE selects before play resumes.
		assertEquals("weapon 1 is locked", 0, of("kaneIndex", "attributes")[28]);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.awaitPlay();
		assertEquals(2, of("kaneIndex", "attributes")[28]);
		phone.hold(Phone.FIRE, 10);
		int energy = phone.getInt("KGame", "heroEnergy");
		assertTrue(energy < 500);
		// Every shot costs 2, so the energy spent is even, e.g. five shots leave 490.
		assertEquals("weapon 2 costs 2 a shot", 0, (500 - energy) % 2);
	}

	/**
	 * Each particle is a record of 10 ints in particleData, counted as live when its first int is
	 * positive.
	 */
	private int liveParticles()
	{
		Object particles = ((Object[]) phone.get("KGame", "actors"))[phone.getInt("KGame", "effectIndex")];
		int[] data = (int[]) Phone.field(particles, "particleData");
		int live = 0;
		for (int offset = 0; offset < data.length; offset += 10)
			if (data[offset] > 0)
				live++;
		return live;
	}

	@Test
	public void theSecondHeroAimsAndShootsThenHandsBack()
	{
		phone = Phone.playing();
		phone.press(KEY_POUND);
		// Pound hands control to the second hero's slot, and pressing it again hands control back.
		assertEquals(phone.getInt("KGame", "lynchIndex"), phone.getInt("KGame", "activeCharacter"));
		Object lynch = phone.node("lynchIndex");
		// On the second hero, posX is the crosshair, which RIGHT moves.
		int aimX = (Integer) Phone.field(lynch, "posX");
		phone.hold(Phone.RIGHT, 6);
		assertTrue("the crosshair moves", (Integer) Phone.field(lynch, "posX") > aimX);
		phone.hold(Phone.FIRE, 3);
		int[] attributes = of("lynchIndex", "attributes");
		// A shot sets the cooldown in attributes[27] above 30.
		assertTrue("a shot starts the cooldown", attributes[27] > 30);
		assertTrue(liveParticles() > 0);
		phone.press(KEY_POUND);
		assertEquals(phone.getInt("KGame", "kaneIndex"), phone.getInt("KGame", "activeCharacter"));
	}

	@Test
	public void pauseResumesOpensOptionsAndQuits()
	{
		phone = Phone.playing();
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu(5);
		assertEquals(2, phone.getInt("KGame", "state"));
		// Id 16 resumes play from pause menu 5, and id 7 opens options in menu 11. Id 17 then asks
		// in menu 12, where 3 returns to pause and 2 quits to the main menu.
		phone.choose(5, 16);
		phone.awaitPlay();
		phone.press(Phone.RIGHT_SOFT);
		phone.choose(5, 7);
		phone.awaitMenu(11);
		phone.press(Phone.RIGHT_SOFT);
		phone.choose(5, 17);
		phone.choose(12, 3);
		phone.choose(5, 17);
		phone.choose(12, 2);
		phone.awaitMenu(0);
		assertEquals(3, phone.getInt("GameState", "state"));
	}

	@Test
	public void theMenuMusicPlaysOnAndTheEffectsSound()
	{
		phone = Phone.start();
		phone.firstRun(0, true);
		// Player 0 is the menu track, which must already be started once five frames have passed.
		Object[] players = (Object[]) phone.get("GameState", "players");
		phone.frames(5);
		assertEquals(0, phone.getInt("GameState", "activePlayer"));
		assertEquals(Player.STARTED, ((Player) players[0]).getState());
		// A restart would start the track again, and every start is stamped in lastPlayTick.
		int lastStart = phone.getInt("GameState", "lastPlayTick");
		phone.frames(30);
		assertEquals(lastStart, phone.getInt("GameState", "lastPlayTick"));
		assertEquals(Player.STARTED, ((Player) players[0]).getState());
		// Every frame sets the track's level, out of 100: table entry · master volume · fade · 100
		// / 2^24, e.g. 208 · 96 · 256 · 100 / 2^24 = 30.
		final int[] level = { -1 };
		((VolumeControl[]) phone.get("GameState", "volumes"))[0] = new VolumeControl()
		{
			public int setLevel(int value)
			{
				return level[0] = value;
			}

			public int getLevel()
			{
				return level[0];
			}

			public void setMute(boolean mute)
			{
			}

			public boolean isMuted()
			{
				return false;
			}
		};
		phone.frames(2);
		int entry = ((int[]) phone.get("GameState", "volumeTable"))[((int[]) phone.get("GameState", "volumeIndex"))[0]];
		// The expected value uses the current table entry and master volume, with the fade at its
		// full 256.
		assertEquals(entry * phone.getInt("GameState", "masterVolume") * 256 * 100 >> 24, level[0]);

		// Turning music off in options leaves no active player, and after 40 frames the track is
		// back in PREFETCHED.
		phone.choose(0, 7);
		phone.choose(2, 0xC001);
		phone.frames(40);
		assertEquals(-1, phone.getInt("GameState", "activePlayer"));
		assertEquals(Player.PREFETCHED, ((Player) players[0]).getState());

		// Music is switched back on before returning to the main menu and starting a game.
		phone.choose(2, 0xC001);
		phone.press(Phone.RIGHT_SOFT);
		phone.newGame();
		phone.awaitHero(8);
		// The game pack's players, all built: the shot's clip reports when it starts to play.
		players = (Object[]) phone.get("GameState", "players");
		for (Object player : players)
			assertNotNull(player);
		// The emulator's player keeps its Java Sound Clip in the field "clip"; the listener notes
		// a START event.
		Clip shot = (Clip) Phone.field(players[1], "clip");
		final AtomicBoolean started = new AtomicBoolean();
		shot.addLineListener(new LineListener()
		{
			public void update(LineEvent event)
			{
				if (event.getType() == LineEvent.Type.START)
					started.set(true);
			}
		});
		phone.hold(Phone.FIRE, 30);
		// Holding FIRE for 30 frames makes player 1, the shot sound, the active one.
		assertEquals(1, phone.getInt("GameState", "activePlayer"));
		assertTrue(started.get());
	}
}
