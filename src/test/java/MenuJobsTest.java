/*
 * Drives the game's start-up and menus through the Phone harness: each test starts a fresh
 * emulated MIDlet, sends key presses, and checks static game fields read by reflection. The @After
 * hook stops whichever Phone the field last held, so tests that restart overwrite the field and
 * only the newer run needs stopping. As these asserts read ResourceManager.settingValues, slot 0
 * holds the volume in bits 0-2 and music-on in bit 128, and slot 2 holds the chosen language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The start-up and menu jobs, each run from the MIDlet's own start in the emulator. */
public class MenuJobsTest
{
	/**
	 * Null until Phone.start returns, so a test that fails while starting leaves nothing for the
	 * hook to stop.
	 */
	private Phone phone;

	@After
	public void stop()
	{
		if (phone != null)
			phone.stop();
	}

	/**
	 * Reads the field again on every call, so a new array after a restart is seen.
	 */
	private int settings(int index)
	{
		return ((int[]) phone.get("ResourceManager", "settingValues"))[index];
	}

	/**
	 * Phone.destroyed turns true once the emulator's current MIDlet is no longer this one, and the
	 * wait gives up after 20 seconds.
	 */
	private void awaitDestroyed()
	{
		phone.waitFor("the MIDlet to close", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return phone.destroyed();
			}
		}, 20000);
	}

	@Test
	public void startShowsTheSplashThenTheMenuWithTheStoredSettings()
	{
		phone = Phone.start();
		phone.waitFor("the splash state", new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Phone.start has already seen frames run; 5 is the state this test takes as the
				// splash, waited for up to 5 seconds.
				return phone.getInt("GameState", "state") == 5;
			}
		}, 5000);
		assertNotNull(phone.get("GameState", "splashSprite"));
		assertFalse("the splash's checks hold", (Boolean) phone.call("KGame", "checkFailedA"));
		assertFalse((Boolean) phone.call("KGame", "checkFailedB"));
		// FIRE ends the splash, and menu 7 is the language list that firstRun answers first.
		phone.press(Phone.FIRE);
		phone.awaitMenu(7);
		assertEquals(3, phone.getInt("GameState", "state"));
		assertNotNull(phone.get("GameState", "menuPack"));
		// No store yet: the default settings {2, 0, -1} give volume 2, master volume 96.
		assertEquals(96, phone.getInt("GameState", "masterVolume"));
		// Slot 2 is still -1 because no language has been chosen yet.
		assertEquals(-1, settings(2));
	}

	@Test
	public void firstRunChoosesTheLanguageThenTheSoundPrompt()
	{
		phone = Phone.start();
		assertTrue((Boolean) phone.get("GameState", "musicDisabled"));
		// Language 1 with music on: both answers are stored, and string 5 now comes from language
		// 1's table.
		phone.firstRun(1, true);
		assertEquals(1, settings(2));
		assertEquals(1, phone.getInt("LanguageReader", "loadedLanguage"));
		assertEquals("PLAY", ((String[]) phone.get("LanguageReader", "strings"))[5]);
		assertEquals(128, settings(0) & 128);
		assertFalse((Boolean) phone.get("GameState", "musicDisabled"));

		// The restarted game keeps the record stores, yet firstRun waits on menu 7 again;
		// answering music off clears bit 128.
		phone = Phone.restart(phone);
		phone.firstRun(0, false);
		assertEquals(0, settings(0) & 128);
	}

	@Test
	public void menuNavigationWrapsSelectsAndGoesBack()
	{
		phone = Phone.start();
		phone.firstRun(0, true);
		// The main menu has items 0 to 4, so UP from item 0 wraps to 4 and DOWN wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(4, phone.getInt("MenuScreen", "selectedItem"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.getInt("MenuScreen", "selectedItem"));
		phone.choose(0, 7);
		phone.awaitMenu(2);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu(0);
	}

	@Test
	public void optionsChangeMusicVolumeAndLanguageAndAreStored()
	{
		phone = Phone.start();
		phone.firstRun(0, true);
		phone.choose(0, 7);
		// In options menu 2, the item with string id 0xC001 clears the music bit.
		phone.choose(2, 0xC001);
		assertEquals(0, settings(0) & 128);
		// DOWN moves to the volume row; two LEFT presses take the default volume 2 down to 0, then
		// RIGHT gives 1, which maps to master volume 64.
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		assertEquals(0, settings(0) & 7);
		phone.press(Phone.RIGHT);
		assertEquals(1, settings(0) & 7);
		assertEquals(64, phone.getInt("GameState", "masterVolume"));
		phone.choose(2, 20);
		// 0x8101 is 0x8100 | 1, language 1 in the same encoding firstRun uses; the game then
		// returns to menu 2.
		phone.choose(7, 0x8101);
		phone.awaitMenu(2);
		assertEquals(1, phone.getInt("LanguageReader", "loadedLanguage"));
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitMenu(0);

		phone = Phone.restart(phone);
		// Five frames give the restarted game time to load the stored settings: slot 0 = 1 means
		// volume 1 with music off.
		phone.frames(5);
		assertEquals(1, settings(0));
		assertEquals(1, settings(2));
		assertEquals(64, phone.getInt("GameState", "masterVolume"));
	}

	@Test
	public void helpScrollsAndAboutShowsTheVersion()
	{
		phone = Phone.start();
		phone.firstRun(0, true);
		phone.choose(0, 6);
		phone.awaitMenu(3);
		int top = phone.getInt("MenuScreen", "scrollTarget");
		phone.hold(Phone.DOWN, 10);
		assertTrue(phone.getInt("MenuScreen", "scrollTarget") > top);
		phone.press(Phone.RIGHT_SOFT);
		phone.choose(0, 9);
		phone.awaitMenu(4);
		assertEquals("\n\nVer: 1.0.0", phone.get("Main", "verString"));
	}

	@Test
	public void moreGamesOpensTheSetPageAndCloses()
	{
		phone = Phone.start();
		// The item with id 174 makes a platform request that Phone records and answers false,
		// after which the MIDlet closes.
		phone.firstRun(2, true);
		phone.choose(0, 174);
		awaitDestroyed();
		assertEquals("http://localhost:8080/more-games", phone.requests.get(0));
	}

	@Test
	public void exitAsksThenCloses()
	{
		phone = Phone.start();
		phone.firstRun(0, true);
		// Exit opens confirmation menu 6, where id 3 goes back to menu 0 and id 2 closes, matching
		// the 2/3 answers of the sound prompt.
		phone.choose(0, 8);
		phone.choose(6, 3);
		phone.awaitMenu(0);
		phone.choose(0, 8);
		phone.choose(6, 2);
		awaitDestroyed();
	}
}
