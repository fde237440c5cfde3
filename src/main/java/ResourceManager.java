/*
 * Keeps three kinds of shared state: resources parsed from a package stream, two persistent int
 * arrays, and a loading meter. The constructor reads every entry into parallel arrays that
 * getResource and getResourceId search by name. Settings (3 ints) and the save game (6 ints) live
 * in record stores as one 4-byte little-endian record per value. Each array has a copy of its last
 * stored values, so writes touch only the records that changed. The meter does nothing until
 * beginProgress switches GameState to loading; beginStep, endStep and updateProgress then build
 * progressValue out of 65536, and endProgress restores the state.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceManager
{
	private static String[] recordNames = { "settings", "savegame" };
	private static int[] defaultSettings = { 2, 0, -1 };
	private static int[] defaultSaveValues = { 0, 0, 0, 0, 500, 0 };
	/**
	 * Set by resetSettings so the next writeSettings rewrites every record even where a value
	 * equals its copy; saveGameDirty does the same for the save game.
	 */
	private static boolean forceWrite = false;
	private static boolean saveGameDirty = false;
	public static int[] settingValues = new int[3];
	/**
	 * Values as last read from or written to the store; settingsChanged compares against them.
	 */
	private static int[] settingsCopy = new int[3];
	public static int[] saveGameValues = new int[6];
	private static int[] saveGameCopy = new int[6];
	private Object[] resObjects;
	private int[] resIds;
	private String[] resNames;
	/**
	 * GameState.state before beginProgress, put back by endProgress.
	 */
	private static int savedState;
	private static int totalSteps;
	private static int stepIndex;
	private static int subStep;
	private static int stepSize;
	private static int subStepSize;
	public static int progressValue;
	private static boolean progressActive = false;

	public ResourceManager(DataInputStream inputStream)
	{
		System.out.println("Res.Res(): Read resource package");
		try
		{
			// A header int is read past, then the entry count; each entry is one sub-step of a
			// single progress step.
			inputStream.readInt();
			int count = inputStream.readInt();
			beginStep(count);
			resObjects = new Object[count];
			resNames = new String[count];
			resIds = new int[count];
			for (int m = 0; m < count; m++)
			{
				// Each entry holds an int that is read past, a type byte, a subtype byte, the
				// payload size and a name whose length is given by one byte.
				inputStream.readInt();
				byte type = inputStream.readByte();
				byte subtype = inputStream.readByte();
				// Type goes in the high byte and subtype in the low; type 2 with subtype 1 gives
				// 513.
				resIds[m] = (type<<8 | subtype);
				int size = inputStream.readInt();
				resNames[m] = new String(readBytes(inputStream, inputStream.readByte()));
				switch (type)
				{
				case 1:
					resObjects[m] = readBytes(inputStream, size);
					endStep();
					break;
				case 2:
					switch (subtype)
					{
					case 0:
						// The Sprite constructor takes the stream itself; size is not used here
						// and no endStep is made for this entry.
						resObjects[m] = new Sprite(inputStream);
						break;
					case 1:
					case 2:
						byte[] imageBytes = readBytes(inputStream, size);
						resObjects[m] = Image.createImage(imageBytes, 0, size);
						endStep();
						break;
					// Subtypes 3 to 5 skip their payload and keep no object, but their name and id
					// stay, so getResourceId still finds them while getResource returns null.
					case 3:
						FontRenderer.skipFully(inputStream, size);
						endStep();
						break;
					case 4:
					case 5:
						FontRenderer.skipFully(inputStream, size);
						endStep();
					}

					break;
				case 3:
					resObjects[m] = readBytes(inputStream, size);
					endStep();
				}
			}
		}
		catch (Exception e)
		{
			Main.showError("" + e, e);
		}
	}

	public final void releaseResources()
	{
		// resIds is left in place.
		if (resObjects != null)
		{
			for (int i = 0; i < resObjects.length; i++)
			{
				resObjects[i] = null;
				resNames[i] = null;
			}
		}
		resObjects = null;
		resNames = null;
	}

	private static byte[] readBytes(DataInputStream inputStream, int num)
	{
		byte[] tmpArray = new byte[num];
		FontRenderer.readFully(inputStream, tmpArray, 0, num);
		return tmpArray;
	}

	public final Object getResource(String str)
	{
		System.out.println("getResource(\"" + str + "\")");
		// The first entry with an equal name wins.
		for (int i = 0; i < this.resNames.length; i++)
			if (str.compareTo(this.resNames[i]) == 0)
			{
				System.out.println("returning: " + i + " -resObject=" + resObjects[i]);
				return resObjects[i];
			}
		System.out.println("resource '" + str + "' not found!");
		return null;
	}

	public final int getResourceId(String str)
	{
		for (int i = 0; i < resNames.length; i++)
			if (str.compareTo(resNames[i]) == 0)
				return resIds[i];
		return -1;
	}

	private static boolean recordStoreExists(int num)
	{
		// Index 0 is the settings store and 1 the save game; any other index gives false.
		if ((num >= 0) && (num < recordNames.length))
		{
			String[] storeNames;
			if ((storeNames = RecordStore.listRecordStores()) != null)
			{
				for (int i = 0; i < storeNames.length; i++) {
					if (storeNames[i].equals(recordNames[num]))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void resetSettings()
	{
		forceWrite = true;
		for (int i = 0; i < settingValues.length; i++)
		{
			settingValues[i] = defaultSettings[i];
			settingsCopy[i] = defaultSettings[i];
		}
	}

	public static void readSettings()
	{
		beginStep(1);
		RecordStore store;
		try
		{
			System.out.println("Res.rmsReadSettings()");
			if (!recordStoreExists(0))
			{
				resetSettings();
				endStep();

				return;
			}
			System.out.println("Res.rmsReadSettings(): Exists!");
			// A store with other than three records is ignored and the defaults are used.
			if ((store = RecordStore.openRecordStore(recordNames[0], false)).getNumRecords() != settingValues.length)
			{
				store.closeRecordStore();
				resetSettings();
				endStep();

				return;
			}
			int j = 0;
			for (int i = 0; i < settingValues.length; i++)
			{
				// Record IDs start at 1, so value i is record i + 1; after the second of three
				// values the progress is (2 << 8) / 3 = 170.
				settingValues[i] = bytesToInt(store.getRecord(j + 1));
				settingsCopy[i] = settingValues[i];
				System.out.println("Res.rmsReadSettings(): rmsValue[" + i + "]=" + settingValues[i]);
				updateProgress((++j << 8) / settingValues.length);
			}
			endStep();
			store.closeRecordStore();
			return;
		}
		catch (Exception e)
		{
			Main.showError("Setup.readSettings: " + e.toString(), e);
		}

		// Reached only after an exception, so the step still closes; values read before the
		// failure are kept.
		endStep();
	}

	public static void writeSettings()
	{
		beginStep(1);
		RecordStore store = null;
		try
		{
			int recordCount;
			// A store with the wrong record count is deleted and recreated empty, so the loop
			// below adds all values afresh.
			if (((recordCount = (store = RecordStore.openRecordStore(recordNames[0], true)).getNumRecords()) != 0) && (recordCount != settingValues.length))
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore(recordNames[0]);
				store = RecordStore.openRecordStore(recordNames[0], true);
				recordCount = 0;
			}
			for (int j = 0; j < settingValues.length; j++) {
				byte[] bytes = intToBytes(settingValues[j]);
				// An existing store gets setRecord only for values that changed or when forced; an
				// empty one gets every value appended in order.
				if (recordCount != 0)
				{
					if ((forceWrite) || (settingValues[j] != settingsCopy[j]))
					{
						store.setRecord(j + 1, bytes, 0, bytes.length);
					}
				}
				else store.addRecord(bytes, 0, bytes.length);
				settingsCopy[j] = settingValues[j];
				updateProgress(((j + 1) << 8) / settingValues.length);
			}
			store.closeRecordStore();
			// Cleared only when every write and the close succeeded.
			forceWrite = false;
		}
		catch (Exception e)
		{
			Main.showError("Setup.writeSettings: " + e.toString(), e);
			closeStore(store);
		}

		endStep();
	}

	public static void readSaveGame()
	{
		// Unlike readSettings this opens no step of its own, so its endStep calls advance
		// whichever step the caller opened.
		System.out.println("Res.rmsReadSaveGame()");
		try
		{
			RecordStore store;
			if (!recordStoreExists(1))
			{
				resetSaveGame();
				endStep();

				return;
			}
			System.out.println("Res.rmsReadSaveGame(): Exists");

			if ((store = RecordStore.openRecordStore(recordNames[1], false)).getNumRecords() != saveGameValues.length)
			{
				store.closeRecordStore();
				resetSaveGame();
				endStep();

				return;
			}
			int j = 0;
			for (int i = 0; i < saveGameValues.length; i++)
			{
				System.out.println("Res.rmsReadSaveGame(): i=" + i);

				byte[] array = store.getRecord(j + 1);
				System.out.println("Res.rmsReadSaveGame() - array=" + array[0] + "-" + array[1] + "-" + array[2] + "-" + array[3]);
				saveGameValues[i] = bytesToInt(array);
				saveGameCopy[i] = saveGameValues[i];
				System.out.println("Res.rmsReadSaveGame(): rmsSaveGameValue[" + i + "]=" + saveGameValues[i]);
				updateProgress((++j << 8) / saveGameValues.length);
			}
			endStep();
			store.closeRecordStore();
			return;
		}
		catch (Exception e)
		{
			Main.showError("Setup.readSaveGame: " + e.toString(), e);
		}

		endStep();
	}

	public static void resetSaveGame()
	{
		saveGameDirty = true;
		for (int i = 0; i < defaultSaveValues.length; i++)
		{
			saveGameValues[i] = defaultSaveValues[i];
			saveGameCopy[i] = defaultSaveValues[i];
		}
	}

	public static void writeSaveGame()
	{
		// Works like writeSettings, with saveGameDirty in place of forceWrite and again no
		// beginStep of its own.
		System.out.println("Res.rmsWriteSaveGame()");
		RecordStore store = null;
		try
		{
			System.out.println("Res.rmsWriteSaveGame(): Get the recordstore");
			int recordCount = (store = RecordStore.openRecordStore(recordNames[1], true)).getNumRecords();
			System.out.println("Res.rmsWriteSaveGame(): Check consistancy");
			if ((recordCount != 0) && (recordCount != saveGameValues.length))
			{
				System.out.println("Res.rmsWriteSaveGame(): Inconsistant!");
				store.closeRecordStore();
				RecordStore.deleteRecordStore(recordNames[1]);
				store = RecordStore.openRecordStore(recordNames[1], true);
				saveGameDirty = true;
				recordCount = 0;
			}
			System.out.println("Res.rmsWriteSaveGame(): Ready to write! (" + saveGameValues.length + ")");

			for (int j = 0; j < saveGameValues.length; j++)
			{
				System.out.println("Res.rmsWriteSaveGame(): Writing!");
				byte[] bytes = intToBytes(saveGameValues[j]);
				if (recordCount != 0)
				{
					System.out.println("Res.rmsWriteSaveGame() - array=" + bytes[0] + "-" + bytes[1] + "-" + bytes[2] + "-" + bytes[3]);
					System.out.println("Res.rmsWriteSaveGame() - value=" + saveGameValues[j] + " - copy=" + saveGameCopy[j]);
					if ((saveGameDirty) || (saveGameValues[j] != saveGameCopy[j]))
					{
						System.out.println("Res.rmsWriteSaveGame(): rmsSaveGameValue[" + j + "]=" + saveGameValues[j]);
						store.setRecord(j + 1, bytes, 0, bytes.length);
					}
				} else {
					System.out.println("Res.rmsWriteSaveGame(): add - rmsSaveGameValue[" + j + "]=" + saveGameValues[j]);

					store.addRecord(bytes, 0, bytes.length);
				}
				saveGameCopy[j] = saveGameValues[j];
				updateProgress(((j + 1) << 8) / saveGameValues.length);
			}
			store.closeRecordStore();
			saveGameDirty = false;
		}
		catch (Exception e)
		{
			Main.showError("Setup.writeSaveGame: " + e.toString(), e);
			closeStore(store);
		}

		endStep();
	}

	/**
	 * Closes a store that a failed write left open. It may already be closed.
	 */
	private static void closeStore(RecordStore store)
	{
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static boolean settingsChanged()
	{
		for (int i = 0; i < settingValues.length; i++)
			if (settingValues[i] != settingsCopy[i])
				return true;
		return false;
	}

	// Little-endian: bytes[0] holds the lowest byte.
	private static int bytesToInt(byte[] bytes)
	{
		// Masking with 0xFF stops sign extension: a stored byte 0xF4 is -12 as a Java byte but
		// adds 244.
		return (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
	}

	private static byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];
		// The default save value 500 (0x1F4) becomes {0xF4, 0x01, 0, 0}; bytesToInt reverses this.
		bytes[0] = (byte)value;
		bytes[1] = (byte)(value >> 8);
		value >>= 16;
		bytes[2] = (byte)value;
		bytes[3] = (byte)(value >> 8);
		return bytes;
	}

	public static DataInputStream openResource(String path)
	{
		try
		{
			System.out.println("Res.openResource(): open file: " + path);
			InputStream stream;
			// The leading slash makes the path absolute from the root of the application's
			// resources; a missing resource gives null.
			if ((stream = "".getClass().getResourceAsStream("/" + path)) == null)
				return null;
			return new DataInputStream(stream);
		}
		catch (Exception e)
		{
			Main.showError("Res.openResource(String) error: " + e, e);
		}

		return null;
	}

	public static boolean closeResource(DataInputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			Main.showError("Res.closeResource(): " + e, e);

			return false;
		}

		return true;
	}

	public static void beginProgress(int steps)
	{
		// The previous state is restored by endProgress.
		savedState = GameState.state;
		GameState.state = GameState.STATE_LOADING;
		totalSteps = steps;
		// Integer division drops the remainder: with 3 steps each is 21845, so a finished run with
		// one sub-step per step peaks at 65535 rather than 65536.
		stepSize = 65536 / totalSteps;
		// -1 keeps progressValue at 0 until the first beginStep.
		stepIndex = -1;
		progressActive = true;
	}

	public static void beginStep(int num)
	{
		if (progressActive)
		{
			// Splits the current step evenly among num sub-steps; for example 16384 over 2 gives
			// 8192 each.
			subStepSize = stepSize / num;
			stepIndex += 1;
			subStep = 0;
		}
	}

	public static void endStep()
	{
		if (progressActive)
		{
			subStep += 1;
			updateProgress(0);
		}
	}

	// progress is the fraction of the current sub-step in 1/256 units; the total is scaled to 65536.
	public static void updateProgress(int progress) {
		if (progressActive)
		{
			if (progress > 256)
				progress = 256;
			if (stepIndex >= 0)
			{
				// With 4 steps (16384 each), in the first step of 2 sub-steps, one sub-step done
				// and progress 128 gives 0 + 8192 + (8192 * 128 >> 8) = 12288.
				if ((progressValue = stepSize * stepIndex + subStepSize * subStep + (subStepSize * progress >> 8)) > 65536)
					progressValue = 65536;
			}
			else {
				progressValue = 0;
			}
			// Redraws on each update while the meter is active.
			GameState.render();
		}
	}

	public static void endProgress()
	{
		progressActive = false;
		// Only the state saved by the latest beginProgress is restored.
		GameState.state = savedState;
	}
}
