// Writes the game's data files into the folder given as the first argument, in the formats that
// ResourceManager (packs), Sprite, LanguageReader (texts) and KGame.loadLevel (levels) read.
// The art is a placeholder: every frame is a flat-coloured rectangle of its size, and only the
// font glyphs carry their character, drawn with a built-in AWT font. Sound 0, the music, is a short
// MIDI tune; the effects are plain WAV tones.
// Run by the build (pom.xml) as: java src/build/DataGen.java target/classes

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class DataGen
{
	static File out;

	public static void main(String[] args) throws IOException
	{
		out = new File(args[0]);
		out.mkdirs();
		pack("generic.pak", sprite("fBig.s2", font(8, 11, 0xFFE040)), sprite("fSmall.s2", font(7, 10, 0xFFFFFF)),
				sprite("fBigBlack.s2", font(8, 11, 0x000000)));
		pack("splash.pak", sprite("0", new Spr(160, 60, 0x2040A0, 1)));
		Spr cursor = new Spr(160, 14, 0x406080, 1).add(6, 14, 0x80A0C0, 2).add(6, 14, 0x80A0C0, 1).add(6, 14, 0xA0C0E0, 2);
		pack("menu.pak", sprite("I0", new Spr(160, 50, 0xC03020, 1)), sprite("I1", new Spr(32, 32, 0x203040, 1)),
				sprite("I2", cursor), sprite("I3", new Spr(24, 40, 0x506070, 2)), sprite("I4", new Spr(80, 12, 0x607080, 1)),
				sprite("I5", new Spr(80, 12, 0x607080, 1)), music("S0"));
		List<String> strings = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "src/data/strings.txt"), StandardCharsets.UTF_8))
			if (!line.startsWith("#"))
				strings.add(line);
		text("lang_en.txt", strings);
		List<String> languages = new ArrayList<String>();
		for (String name : new String[] { "ENGLISH", "ENGLISH (UK)", "ENGLISH (US)" })
		{
			languages.add(name);
			languages.add("lang_en.txt");
		}
		text("langSetup.txt", languages);
		gameData();
	}

	static final int HERO = 0x2060E0, ENEMY = 0xD02020, PICKUP = 0x20B040, DEVICE = 0xE0C020, EXPLOSIVE = 0xF07010,
			PARTICLE = 0xFFFF80, DEBRIS = 0x806040, WALL = 0x707070, LADDER = 0xA06020;

	/** Frame delay 1, then frames 1 to 6 twice: 12 entries, one per aiming sector of the second hero. */
	static final byte[] CYCLE = { 1, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6 };

	/** 22 sequences, one per actor state, as the heroes' animations index them. */
	static byte[][] states()
	{
		byte[][] sequences = new byte[22][];
		for (int i = 0; i < sequences.length; i++)
			sequences[i] = CYCLE;
		return sequences;
	}

	/** An actor: 30 frames (6 per weapon), its feet at offsets[0], a body-sized collision box and the leg map. */
	static Spr actor(int w, int h, int rgb)
	{
		Spr actor = new Spr(w, h, rgb, 30).sequences(states()).offsets(new int[] { w / 2, h - 1 }).extraData(new byte[22]);
		actor.collision = new int[] { 0, 0, w, h };
		return actor;
	}

	static void gameData() throws IOException
	{
		List<Object[]> generic = new ArrayList<Object[]>();
		generic.add(sprite("D0", new Spr(32, 32, 0x4080C0, 1).add(32, 32, 0x40C080, 1).add(32, 32, 0xC08040, 1)));
		generic.add(sprite("C0", new Spr(96, 48, 0x603080, 5)));
		generic.add(sprite("M0", new Spr(24, 24, 0x40A0E0, 5).add(24, 24, 0x404040, 5)));
		int[][] legOffsets = new int[7][2];
		generic.add(sprite("L0", new Spr(20, 16, 0x103070, 6).sequences(CYCLE).offsets(legOffsets)));
		generic.add(sprite("A36", new Spr(16, 16, 0xFF2020, 2).offsets(new int[] { 8, 8 })));
		byte[][] effects = new byte[18][];
		int[][] effectOffsets = new int[18][];
		for (int tag = 0; tag < 18; tag++)
		{
			effects[tag] = new byte[] { 1, (byte) (tag >= 16 ? 2 : 1) };
			effectOffsets[tag] = new int[] { 2, 2 };
		}
		generic.add(sprite("P0", new Spr(4, 4, PARTICLE, 1).add(6, 6, DEBRIS, 1).sequences(effects).offsets(effectOffsets)));
		generic.add(sprite("A0", actor(20, 44, HERO)));
		generic.add(sprite("A1", actor(20, 44, 0x20C0E0)));
		for (int type = 2; type <= 34; type++)
			if (type != 9 && type != 10)
				generic.add(sprite("A" + type, type <= 8 ? actor(20, 44, ENEMY)
						: actor(16, 16, type >= 22 && type <= 30 ? PICKUP : type >= 18 && type <= 21 ? EXPLOSIVE : DEVICE)));
		for (int type = 0; type < 20; type++)
			generic.add(sprite("N" + type, new Spr(16, 16, DEVICE, 1).offsets(new int[] { 8, 15 })));
		generic.add(music("S0"));
		for (int id = 1; id <= 12; id++)
			generic.add(sound("S" + id, 220 + 40 * id, 150));
		pack("gameGeneric.pak", generic.toArray(new Object[0][]));

		// Tiles: 1 wall (solid), 2 ladder, 3 half tile, 4 rubble (what collapsed cells become).
		Spr tiles = new Spr(32, 32, WALL, 1).add(32, 32, LADDER, 1).add(32, 32, 0x909090, 1).add(32, 32, DEBRIS, 1)
				.extraData(new byte[] { 2, 4, 8, 0 });
		for (int world = 0; world < 5; world++)
			pack("gameWorld" + world + ".pak", sprite("T0", tiles));
		int[] levelsPerWorld = { 7, 8, 3, 8, 12 };
		for (int world = 0; world < levelsPerWorld.length; world++)
			for (int level = 0; level < levelsPerWorld[world]; level++)
				Files.write(new File(out, "level" + world + "-" + level).toPath(), level(world, level).bytes());
	}

	/** A level stream: map, collapsible areas, triggers, map records, spawn records and events. */
	static class Level
	{
		int width, height;
		byte[] cells;
		ByteArrayOutputStream areas = new ByteArrayOutputStream(), triggers = new ByteArrayOutputStream(),
				records = new ByteArrayOutputStream(), spawns = new ByteArrayOutputStream(), events = new ByteArrayOutputStream();
		int areaCount, triggerCount, recordCount, spawnCount, eventCount;

		Level(int width, int height)
		{
			this.width = width;
			this.height = height;
			cells = new byte[width * height];
		}

		void cell(int column, int row, int value)
		{
			cells[row * width + column] = (byte) value;
		}

		/** A collapsible area: every one of its cells becomes the overlay value when it collapses. */
		void area(int x, int y, int w, int h, int overlay)
		{
			areas.write(x);
			areas.write(y);
			areas.write(w);
			areas.write(h);
			for (int i = 0; i < w * h; i++)
				areas.write(overlay);
			areaCount++;
		}

		/** Positions are in fixed units (8 a pixel, 256 a tile); the stream stores them plus (32, 48). */
		void trigger(int id, int x, int y, int w, int h, int condition, int mask, int flags) throws IOException
		{
			DataOutputStream o = new DataOutputStream(triggers);
			o.writeByte(id);
			o.writeByte(0);
			o.writeByte(0);
			for (int value : new int[] { x + 32, y + 48, w, h, condition, mask, flags })
				o.writeInt(value);
			triggerCount++;
		}

		/** One record: id, class (1 actor, 0 node), type, feet position, then v6 to v11. */
		static void record(ByteArrayOutputStream to, int id, int kind, int type, int x, int y, int... v) throws IOException
		{
			DataOutputStream o = new DataOutputStream(to);
			o.writeByte(id);
			o.writeByte(kind);
			o.writeByte(type);
			o.writeInt(x + 32);
			o.writeInt(y + 48);
			for (int i = 0; i < 6; i++)
			{
				int value = i < v.length ? v[i] : 0;
				if (i < 3)
					o.writeInt(value);
				else
					o.writeByte(value);
			}
		}

		/** A record standing on the floor of the given cell. */
		void actor(int id, int kind, int type, int column, int row, int... v) throws IOException
		{
			record(records, id, kind, type, column * 256 + 128, (row + 1) * 256 - 1, v);
			recordCount++;
		}

		void spawn(int id, int kind, int type, int column, int row, int... v) throws IOException
		{
			record(spawns, id, kind, type, column * 256 + 128, (row + 1) * 256 - 1, v);
			spawnCount++;
		}

		void event(int type, int action, int arg1, int arg2, int condition, int mask, int flags) throws IOException
		{
			DataOutputStream o = new DataOutputStream(events);
			o.writeByte(type);
			o.writeByte(action);
			o.writeShort(arg1);
			o.writeShort(arg2);
			o.writeInt(condition);
			o.writeInt(mask);
			o.writeInt(flags);
			eventCount++;
		}

		byte[] bytes() throws IOException
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(buffer);
			o.writeByte(width);
			o.writeByte(height);
			o.write(cells);
			o.writeByte(areaCount);
			o.write(areas.toByteArray());
			o.writeShort(triggerCount);
			o.write(triggers.toByteArray());
			o.writeShort(recordCount);
			o.write(records.toByteArray());
			o.writeShort(spawnCount);
			o.write(spawns.toByteArray());
			o.writeShort(eventCount);
			o.write(events.toByteArray());
			return buffer.toByteArray();
		}
	}

	/**
	 * Every level: a 40x13 room with a solid floor and walls, a ladder up to a ledge, a half tile,
	 * the two heroes (the first hero first), and an exit trigger at the right end whose flag 1
	 * completes the level through an event (flag bit 28 lets the level cheat finish it too).
	 * The first level also holds one of each thing the code handles, left to right: pickups, a
	 * switch that turns off a hazard, an enemy that drops a health crate, a trigger that spawns
	 * another, a dialog and a story message, and an explosive beside a collapsible wall.
	 */
	static Level level(int world, int level) throws IOException
	{
		Level map = new Level(40, 13);
		for (int column = 0; column < map.width; column++)
		{
			map.cell(column, 11, 0x81);
			map.cell(column, 12, 0x81);
		}
		for (int row = 0; row < map.height; row++)
		{
			map.cell(0, row, 0x81);
			map.cell(map.width - 1, row, 0x81);
		}
		for (int row = 7; row <= 10; row++)
			map.cell(10, row, 2);
		for (int column = 11; column <= 15; column++)
			map.cell(column, 7, 0x81);
		map.cell(6, 10, 3);
		map.trigger(1, 36 * 256, 0, 3 * 256, 11 * 256, 0x100, 0, 1);
		map.actor(0, 1, 0, 3, 10);
		map.actor(0, 1, 1, 2, 10);
		map.event(1, 5, 0, 0, 0, 0x10000001, 0);
		if (world == 0 && level == 0)
		{
			map.actor(0, 1, 23, 12, 10);
			map.actor(0, 1, 24, 13, 10);
			map.actor(0, 1, 27, 14, 10);
			// The switch sets flag 2 when used (0x300); the hazard is turned off (2) by flag 2.
			map.actor(0, 1, 14, 16, 10, 0x300, 0, 2);
			map.actor(0, 1, 13, 18, 10, 2, 2, 0);
			// A thug carrying a health crate (drop type 21 + 2).
			map.actor(0, 1, 2, 19, 10, 0, 0, 0, 2);
			map.trigger(2, 20 * 256, 0, 2 * 256, 11 * 256, 0, 0, 0);
			map.spawn(2, 1, 2, 24, 10);
			// Entering these sets flag 4 (a dialog) and flag 8 (a story message with its picture).
			map.trigger(3, 22 * 256, 0, 2 * 256, 11 * 256, 0x100, 0, 4);
			map.trigger(4, 24 * 256, 0, 2 * 256, 11 * 256, 0x100, 0, 8);
			map.event(1, 0, 0, 0, 0, 4, 0);
			map.event(1, 0, 2, 1, 0, 8, 0);
			// An explosive barrel, then a wall of solid cells that collapse into rubble (tile 4).
			map.actor(0, 1, 18, 27, 10);
			map.area(28, 8, 2, 3, 0x04);
			for (int row = 8; row <= 10; row++)
			{
				map.cell(28, row, 0x81);
				map.cell(29, row, 0x81);
			}
		}
		return map;
	}

	/** A sprite: frames of flat colour, with its optional sequences, offsets and data table. */
	static class Spr
	{
		int width, height;
		List<BufferedImage> frames = new ArrayList<BufferedImage>();
		byte[][] sequences;
		int[][] offsets;
		byte[] extraData;
		int[] collision;

		Spr(int width, int height, int rgb, int count)
		{
			this.width = width;
			this.height = height;
			add(width, height, rgb, count);
		}

		Spr add(int w, int h, int rgb, int count)
		{
			for (int i = 0; i < count; i++)
			{
				BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(rgb));
				g.fillRect(0, 0, w, h);
				g.dispose();
				frames.add(image);
			}
			return this;
		}

		/** Each sequence is its frame delay, then its 1-based frame ids. */
		Spr sequences(byte[]... sequences)
		{
			this.sequences = sequences;
			return this;
		}

		Spr offsets(int[]... offsets)
		{
			this.offsets = offsets;
			return this;
		}

		Spr extraData(byte[] extraData)
		{
			this.extraData = extraData;
			return this;
		}

		byte[] bytes() throws IOException
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(buffer);
			o.writeByte(frames.size());
			o.writeShort(width);
			o.writeShort(height);
			o.writeByte((offsets != null ? 1 : 0) + (sequences != null ? 1 : 0) + (extraData != null ? 1 : 0)
					+ (collision != null ? 1 : 0));
			if (collision != null)
			{
				o.writeByte(1);
				o.writeByte(4);
				for (int value : collision)
					o.writeByte(value);
			}
			if (offsets != null)
			{
				o.writeByte(2);
				o.writeByte(offsets.length * 2);
				for (int[] offset : offsets)
				{
					o.writeByte(offset[0]);
					o.writeByte(offset[1]);
				}
			}
			if (sequences != null)
			{
				int size = 1;
				for (byte[] sequence : sequences)
					size += sequence.length + 1;
				o.writeByte(-1);
				o.writeShort(size);
				o.writeByte(sequences.length);
				for (byte[] sequence : sequences)
				{
					o.writeByte(sequence[0]);
					o.writeByte(sequence.length - 1);
					o.write(sequence, 1, sequence.length - 1);
				}
			}
			if (extraData != null)
			{
				o.writeByte(-7);
				o.writeShort(extraData.length);
				o.write(extraData);
			}
			for (BufferedImage frame : frames)
			{
				// Offset (0, 0), then one tag: the frame's size.
				o.writeByte(0);
				o.writeByte(0);
				o.writeByte(1);
				o.writeByte(4);
				o.writeByte(2);
				o.writeByte(frame.getWidth());
				o.writeByte(frame.getHeight());
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(frame, "png", png);
				byte[] file = png.toByteArray();
				// The PNG without its 8-byte signature and its 12-byte IEND chunk.
				o.writeInt(file.length - 20);
				o.write(file, 8, file.length - 20);
			}
			return buffer.toByteArray();
		}
	}

	/** 89 glyphs in FontRenderer.charToIndex order; offsets[0] is the space advance and line height. */
	static Spr font(int w, int h, int rgb) throws IOException
	{
		String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()\u00a1";
		for (char c = '\u00bf'; c <= '\u00df'; c++)
			glyphs += c;
		glyphs += "$#-+*\u00a9@&\u0153";
		Spr font = new Spr(w, h, 0, 0);
		for (char c : glyphs.toCharArray())
		{
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(rgb));
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h - 1));
			g.drawString(String.valueOf(c), 0, h - 2);
			g.dispose();
			font.frames.add(image);
		}
		return font.offsets(new int[] { w / 2 + 1, h + 1 });
	}

	/** One pack entry: name, type, subtype and payload. */
	static Object[] entry(String name, int type, int subtype, byte[] payload)
	{
		return new Object[] { name, type, subtype, payload };
	}

	static Object[] sprite(String name, Spr sprite) throws IOException
	{
		return entry(name, 2, 0, sprite.bytes());
	}

	/** A two-second MIDI tune (a type 0 file) of eight notes, in a raw entry whose subtype 0 is audio/midi. */
	static Object[] music(String name) throws IOException
	{
		try
		{
			Sequence tune = new Sequence(Sequence.PPQ, 8);
			Track track = tune.createTrack();
			int[] notes = { 60, 64, 67, 72, 67, 64, 62, 60 };
			for (int i = 0; i < notes.length; i++)
			{
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), 4 * i));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), 4 * i + 3));
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			MidiSystem.write(tune, 0, buffer);
			return entry(name, 1, 0, buffer.toByteArray());
		}
		catch (InvalidMidiDataException e)
		{
			throw new IOException(e);
		}
	}

	/** A plain 8-bit mono 8 kHz WAV square tone, in a raw entry whose subtype 2 is audio/x-wav. */
	static Object[] sound(String name, int hertz, int millis) throws IOException
	{
		int samples = 8 * millis;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(buffer);
		o.writeBytes("RIFF");
		o.writeInt(Integer.reverseBytes(36 + samples));
		o.writeBytes("WAVEfmt ");
		o.writeInt(Integer.reverseBytes(16));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeInt(Integer.reverseBytes(8000));
		o.writeInt(Integer.reverseBytes(8000));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 8));
		o.writeBytes("data");
		o.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++)
			o.writeByte((i * hertz / 4000) % 2 == 0 ? 0xA0 : 0x60);
		return entry(name, 1, 2, buffer.toByteArray());
	}

	static void pack(String file, Object[]... entries) throws IOException
	{
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, file)));
		o.writeInt(0);
		o.writeInt(entries.length);
		for (Object[] e : entries)
		{
			byte[] name = ((String) e[0]).getBytes(StandardCharsets.US_ASCII);
			byte[] payload = (byte[]) e[3];
			o.writeInt(0);
			o.writeByte((Integer) e[1]);
			o.writeByte((Integer) e[2]);
			o.writeInt(payload.length);
			o.writeByte(name.length);
			o.write(name);
			o.write(payload);
		}
		o.close();
	}

	/** UTF-16LE with its byte-order mark; the count, then one quoted string a CR LF line. */
	static void text(String file, List<String> strings) throws IOException
	{
		StringBuilder s = new StringBuilder("\ufeff\"" + strings.size() + "\"\r\n");
		for (String string : strings)
			s.append('"').append(string).append("\"\r\n");
		Files.write(new File(out, file).toPath(), s.toString().getBytes(StandardCharsets.UTF_16LE));
	}
}
