/*
 * MIDlet entry point that owns the shared Random objects, the GameState screen and the thread that
 * runs its loop. The first startApp hands control to a KGame run on its own thread, and each later
 * startApp calls initialize. The first run of initialize sets up the static state and starts
 * run(); its later runs resume the existing screen. run() ends by destroying the MIDlet, which
 * clears those statics.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet implements Runnable
{
	public static Main instance;
	private Thread gameThread;
	private static GameState gameScreen;
	public static String verString = "\n\nVer: ";
	public static String versString = "\n\nVERS.: ";
	public static String moreGamesUrl = null;
	public static Random random;
	public static Random altRandom;
	private static int startCount = 0;

	public final void startApp()
	{
		if (startCount==0)
		{
			KGame splash = new KGame(this);
			new Thread(splash).start();
			startCount += 1;
		} else
			initialize();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		instance = null;
		this.gameThread = null;
		random = null;
		altRandom = null;
		gameScreen = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		System.out.println("Main.pauseApp()");
		GameState.pauseAll();
		GameState.ready = true;
	}

	public final void run()
	{
		try
		{
			if (gameScreen != null)
			{
				// The fixed seed makes random's sequence repeat on every run; altRandom keeps its
				// default seed.
				random.setSeed(1234L);
				Display.getDisplay(this).setCurrent(gameScreen);
				GameState.initDisplay();
				gameScreen.runLoop();
			}
		}
		catch (Exception e)
		{
			showError("Main.run(): " + e, e);
		}

		try
		{
			destroyApp(true);
		}
		catch (MIDletStateChangeException e)
		{
		}
	}

	public static void vibrate(int time)
	{
		// Setting 1 at zero turns vibration off; its default is 0.
		if (ResourceManager.settingValues[1] == 0)
			return;
		try
		{
			Display.getDisplay(instance).vibrate(time);
			return;
		}
		catch (Exception e)
		{
			System.out.println("Vibration not supported");
		}
	}

	public static void showError(String message, Exception exception) {
		exception.printStackTrace();
		System.out.println(message);
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		Display.getDisplay(instance).setCurrent(alert);
		try {
			// Blocks the calling thread for five seconds so the alert stays up before the caller
			// goes on.
			Thread.sleep(5000);
		} catch (Exception e) {
		}
	}

	public final void initialize()
	{
		if (instance == null)
		{
			instance = this;
			verString += getAppProperty("MIDlet-Version");
			versString += getAppProperty("MIDlet-Version");
			moreGamesUrl = getAppProperty("MORE_GAMES_URL");
			random = new Random();
			altRandom = new Random();
			gameScreen = new GameState();
			gameThread = new Thread(this);
			gameThread.start();
			gameThread.setPriority(5);
		}
		else
		{
			// On resume the key masks and key state are cleared before ready is set.
			GameState.instance.showNotify();
			FontRenderer.pressedMask = FontRenderer.heldMask = 0;
			FontRenderer.resetKeys();
			GameState.ready = true;
		}
	}
}
