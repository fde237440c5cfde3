// Writes the game's data files into the folder given as the first argument, in the formats that
// ResourceManager (packs), Sprite, LanguageReader (texts) and KGame.loadLevel (levels) read.
// The art is a placeholder: every frame is a flat-coloured rectangle of its size, and only the
// font glyphs carry their character, drawn with a built-in AWT font. Sounds are plain WAV tones.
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
				sprite("I5", new Spr(80, 12, 0x607080, 1)), sound("S0", 330, 1000));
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
	}

	/** A sprite: frames of flat colour, with its optional sequences, offsets and data table. */
	static class Spr
	{
		int width, height;
		List<BufferedImage> frames = new ArrayList<BufferedImage>();
		byte[][] sequences;
		int[][] offsets;
		byte[] extraData;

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
			o.writeByte((offsets != null ? 1 : 0) + (sequences != null ? 1 : 0) + (extraData != null ? 1 : 0));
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
