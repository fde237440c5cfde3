import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet jar in MicroEmulator without a window, as its Headless launcher does, so the
 * game starts from Main.startApp through the splash and its checks. Keys go in through the
 * display, and the game's fields are read through the MIDlet's own class loader.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The URLs the MIDlet asked the platform to open. */
	public final List<String> requests = new ArrayList<String>();
	private final Common emulator;
	private MIDlet midlet;
	private ClassLoader loader;

	private Phone(RecordStoreManager records)
	{
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod()
			{
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fontManager;
			}

			public java.io.InputStream getResourceAsStream(String name)
			{
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				requests.add(url);
				return false;
			}
		};
		emulator = new Common(context);
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "target/game.jar"));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (records != null)
			emulator.setRecordStoreManager(records);
	}

	/** Starts the MIDlet and waits until the splash has ended and the game loop runs. */
	public static Phone start()
	{
		return start(null);
	}

	/** As start(), keeping the record stores of an earlier run: the same phone started again. */
	public static Phone restart(Phone before)
	{
		before.stop();
		return start(before.emulator.getRecordStoreManager());
	}

	private static Phone start(RecordStoreManager records)
	{
		final Phone phone = new Phone(records);
		phone.emulator.initMIDlet(true);
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		phone.loader = phone.midlet.getClass().getClassLoader();
		phone.waitFor("the game loop", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return phone.get("GameState", "instance") != null && phone.getInt("GameState", "frameCounter") > 0;
			}
		}, 15000);
		return phone;
	}

	/** Closes the MIDlet as the emulator does when its window closes. */
	public void stop()
	{
		// As the emulator does when it closes a MIDlet, an exception from destroyApp is only logged.
		try
		{
			if (!destroyed())
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** True once the MIDlet has been destroyed and the emulator has moved on to its launcher. */
	public boolean destroyed()
	{
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	public Class<?> type(String name) throws ClassNotFoundException
	{
		return Class.forName(name, true, loader);
	}

	public Object get(String className, String fieldName)
	{
		try
		{
			Field field = type(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}

	public int getInt(String className, String fieldName)
	{
		return ((Number) get(className, fieldName)).intValue();
	}

	public void set(String className, String fieldName, Object value)
	{
		try
		{
			Field field = type(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}

	/** A field of one of the game's objects, found in its class or a superclass. */
	public static Object field(Object target, String fieldName)
	{
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
			try
			{
				Field field = type.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(target);
			}
			catch (NoSuchFieldException e)
			{
				continue;
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(fieldName);
	}

	/** The scene node in the slot that the given KGame index field names, e.g. "kaneIndex". */
	public Object node(String indexField)
	{
		return ((Object[]) get("KGame", "actors"))[getInt("KGame", indexField)];
	}

	/** Calls a static method of the game, by name and argument count. */
	public Object call(String className, String methodName, Object... args)
	{
		try
		{
			for (Method method : type(className).getDeclaredMethods())
				if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length)
				{
					method.setAccessible(true);
					return method.invoke(null, args);
				}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(className + "." + methodName, e);
		}
		throw new IllegalArgumentException(className + "." + methodName);
	}

	/** Waits for the game loop to run the given number of frames. */
	public void frames(int count)
	{
		final int until = getInt("GameState", "frameCounter") + count;
		waitFor(count + " frames", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return destroyed() || getInt("GameState", "frameCounter") >= until;
			}
		}, 200L * count + 5000);
	}

	public void waitFor(String what, Callable<Boolean> condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		try
		{
			while (!condition.call())
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(20);
			}
		}
		catch (AssertionError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AssertionError("waiting for " + what, e);
		}
	}

	/** Presses a key for the given number of frames, then lets it go. */
	public void hold(int keyCode, int count)
	{
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		frames(count);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		frames(2);
	}

	public void press(int keyCode)
	{
		hold(keyCode, 2);
	}

	/** Waits until the menu has finished fading into the given menu. */
	public void awaitMenu(final int menu)
	{
		waitFor("menu " + menu, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return getInt("MenuScreen", "currentMenu") == menu && getInt("MenuScreen", "transitionLevel") == 0
						&& getInt("GameState", "state") == getInt("GameState", "nextState");
			}
		}, 20000);
	}

	/** Moves the menu's highlight to the item showing the given string id, and selects it. */
	public void choose(int menu, int item)
	{
		awaitMenu(menu);
		int[] row = ((int[][]) get("MenuScreen", "menuData"))[menu];
		int index = -1;
		for (int i = 4; i < row.length; i++)
			if (row[i] == item)
				index = i - 4;
		if (index < 0)
			throw new AssertionError("menu " + menu + " has no item " + item);
		while (getInt("MenuScreen", "selectedItem") != index)
			press(DOWN);
		press(FIRE);
	}

	/** From the main menu, "Play" with no save: a new game, waited for until play runs. */
	public void newGame()
	{
		choose(0, 5);
		awaitPlay();
	}

	/** Waits until the game state runs its play state (KGame state 0) with no menu in the way. */
	public void awaitPlay()
	{
		waitFor("play", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return getInt("GameState", "state") == 4 && getInt("GameState", "nextState") == 4 && getInt("KGame", "state") == 0
						&& getInt("MenuScreen", "transitionLevel") == 0 && !(Boolean) get("KGame", "fadingIn");
			}
		}, 20000);
		frames(2);
	}

	/** A new game from the start, waited for until the hero has landed and stands idle. */
	public static Phone playing()
	{
		Phone phone = start();
		phone.firstRun(0, true);
		phone.newGame();
		phone.awaitHero(8);
		return phone;
	}

	/** A new game from the start, paused (the game loop then leaves the scene alone). */
	public static Phone paused()
	{
		Phone phone = start();
		phone.firstRun(0, true);
		phone.newGame();
		phone.press(RIGHT_SOFT);
		phone.awaitMenu(5);
		return phone;
	}

	/** Waits until the first hero's state (attributes[26]) is the given one. */
	public void awaitHero(final int state)
	{
		waitFor("the hero in state " + state, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ((int[]) field(node("kaneIndex"), "attributes"))[26] == state;
			}
		}, 10000);
	}

	/** The live actors (slots 48 to 95) of the given type. */
	public List<Object> actors(int type)
	{
		List<Object> found = new ArrayList<Object>();
		Object[] actors = (Object[]) get("KGame", "actors");
		for (int slot = 48; slot < 96; slot++)
			if (actors[slot] != null && field(actors[slot], "attributes") != null
					&& ((int[]) field(actors[slot], "attributes"))[0] == type)
				found.add(actors[slot]);
		return found;
	}

	/** From the start: language 0 (or the one given), then the sound prompt, to the main menu. */
	public void firstRun(int language, boolean music)
	{
		choose(7, 0x8100 | language);
		choose(8, music ? 2 : 3);
		awaitMenu(0);
	}
}
