import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int[] PALETTE_0 = { 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
	private static final int[] PALETTE_1 = { 0xFF202020, 0xFF800000, 0xFF008000, 0xFF000080 };

	@BeforeClass
	public static void startHost() throws Exception {
		GameTest.startHost();
	}

	/**
	 * Bytes in the .bsprite layout: image sizes (width, height), parts (4 bytes each), composed
	 * frames (part count, first part), frame entries (5 bytes each), animations (entry count,
	 * first entry), palettes, and each image's pixels.
	 */
	private static SpriteSheet sheet(int[] sizes, int[] parts, int[] frames, int[] entries,
			int[] animations, int paletteFormat, int[][] palettes, int pixelFormat, int[][] pixels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, new int[6], 1);
		write(out, new int[] { sizes.length / 2 }, 2);
		write(out, sizes, 1);
		write(out, new int[] { parts.length / 4 }, 2);
		write(out, parts, 1);
		write(out, new int[] { frames.length / 2 }, 2);
		write(out, frames, 2);
		write(out, new int[frames.length * 2], 1);
		write(out, new int[] { entries.length / 5 }, 2);
		write(out, entries, 1);
		write(out, new int[] { animations.length / 2 }, 2);
		write(out, animations, 2);
		write(out, new int[] { paletteFormat }, 2);
		write(out, new int[] { palettes.length, palettes[0].length }, 1);
		for (int i = 0; i < palettes.length; i++) {
			write(out, palettes[i], paletteFormat == 0x4444 ? 2 : 4);
		}
		write(out, new int[] { pixelFormat }, 2);
		for (int i = 0; i < pixels.length; i++) {
			write(out, new int[] { pixels[i].length }, 2);
			write(out, pixels[i], 1);
		}
		SpriteSheet sheet = new SpriteSheet();
		sheet.parse(out.toByteArray(), 0);
		return sheet;
	}

	private static void write(ByteArrayOutputStream out, int[] values, int size) {
		for (int i = 0; i < values.length; i++) {
			for (int b = 0; b < size; b++) {
				out.write(values[i] >> (b << 3));
			}
		}
	}

	private static int[] pixels(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}

	private static int[] colours(int[] palette, int[] indices) {
		int[] rgb = new int[indices.length];
		for (int i = 0; i < indices.length; i++) {
			rgb[i] = palette[indices[i]];
		}
		return rgb;
	}

	@Test
	public void loadReadsPalettesSectionsAndSizes() throws Exception {
		int[] none = {};
		SpriteSheet wide = sheet(new int[] { 160, 1 }, new int[('!' + 1) * 4], none, none, none, 0x8888,
				new int[][] { { 0xFF112233, 0xFF445566 } }, 22018, new int[][] { none });
		assertArrayEquals(new int[] { 0xFF112233, 0xFF445566 }, wide.palettes[0]);
		assertFalse(wide.hasAlpha);
		assertNull(wide.partCounts);
		assertNull(wide.frameData);
		assertNull(wide.frameStarts);
		assertEquals(160, wide.getFrameWidth(0));
		wide.measureText("!");
		assertEquals(160, SpriteSheet.textWidth);

		SpriteSheet nibbles = sheet(none, none, none, none, none, 0x4444,
				new int[][] { { 0xF84C, 0x7000 } }, 22018, new int[0][]);
		assertArrayEquals(new int[] { 0xFF8844CC, 0x77000000 }, nibbles.palettes[0]);
		assertTrue(nibbles.hasAlpha);
		assertNull(nibbles.partInfo);

		SpriteSheet game = new SpriteSheet();
		game.loadWithAlpha("/game", true, false);
		assertTrue(game.hasAlpha);
		byte[] sizes = game.frameSizes;
		game.load("/missing");
		assertSame(sizes, game.frameSizes);
		assertTrue(game.hasAlpha);

		// A jar entry's stream may hand over only some bytes on each read.
		ClassLoader shortReads = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("SpriteSheet")) {
					return super.loadClass(name, resolve);
				}
				try {
					byte[] code = Files.readAllBytes(Paths.get(getResource("SpriteSheet.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 8));
					}
				};
			}
		};
		Object loaded = shortReads.loadClass("SpriteSheet").getConstructor(String.class).newInstance("/game");
		assertEquals(16, loaded.getClass().getMethod("getFrameWidth", int.class).invoke(loaded, 0));
	}

	@Test
	public void imagesDecodeEveryPixelFormat() {
		// Each format's bytes encode these indices for a 4x2 image.
		int[] formats = { 512, 1024, 5632, 22018, 10225 };
		int[][] bytes = { { 0xB2 }, { 0xE4, 0x1B }, { 0x31, 0x20, 0x13, 0x02 },
				{ 2, 3, 0, 1, 1, 0, 3, 2 }, { 0x83, 2, 1, 0x80, 3, 0x84, 0 } };
		int[][] indices = { { 1, 0, 1, 1, 0, 0, 1, 0 }, { 3, 2, 1, 0, 0, 1, 2, 3 },
				{ 3, 1, 2, 0, 1, 3, 0, 2 }, { 2, 3, 0, 1, 1, 0, 3, 2 }, { 2, 2, 2, 1, 0, 0, 0, 0 } };
		int[] none = {};
		for (int f = 0; f < formats.length; f++) {
			SpriteSheet sheet = sheet(new int[] { 4, 2 }, none, none, none, none, 0x8888,
					new int[][] { PALETTE_0, PALETTE_1 }, formats[f], new int[][] { bytes[f] });
			sheet.createImageRange(1, 0, -1);
			assertNull(sheet.imageCache[0]);
			assertArrayEquals(colours(PALETTE_1, indices[f]), pixels(sheet.imageCache[1][0], 0, 0, 4, 2));
			assertTrue(sheet.pixelData != null && sheet.palettes != null);

			sheet.createImages();
			assertArrayEquals(colours(PALETTE_0, indices[f]), pixels(sheet.imageCache[0][0], 0, 0, 4, 2));
			assertArrayEquals(colours(PALETTE_1, indices[f]), pixels(sheet.imageCache[1][0], 0, 0, 4, 2));
			assertNull(sheet.pixelData);
			assertNull(sheet.palettes);
		}
	}

	@Test
	public void framesApplyOffsetsFlipsAndPalette() {
		// A 2x2 image placed at (1, 2); entry 0 moves it by (3, 4), entry 1 flips it horizontally.
		SpriteSheet sheet = sheet(new int[] { 2, 2 }, new int[] { 0, 1, 2, 0 }, new int[] { 1, 0 },
				new int[] { 0, 0, 3, 4, 0, 0, 0, 0, 0, 1 }, new int[] { 2, 0 }, 0x8888,
				new int[][] { PALETTE_0, PALETTE_1 }, 22018, new int[][] { { 0, 1, 2, 3 } });
		sheet.createImages();

		assertArrayEquals(colours(PALETTE_0, new int[] { 0, 1, 2, 3 }), frame(sheet, 0, 0, 4, 6));
		assertArrayEquals(colours(PALETTE_0, new int[] { 1, 0, 3, 2 }), frame(sheet, 0, 1, -6, 6));
		assertArrayEquals(colours(PALETTE_0, new int[] { 2, 3, 0, 1 }), frame(sheet, 0, 2, 4, -8));
		assertArrayEquals(colours(PALETTE_0, new int[] { 3, 2, 1, 0 }), frame(sheet, 0, 3, -6, -8));
		assertArrayEquals(colours(PALETTE_0, new int[] { 1, 0, 3, 2 }), frame(sheet, 1, 0, -3, 2));

		// Flipped vertically, the image's top row is drawn at the bottom, below a clip cutting row 16.
		Image clipped = Image.createImage(32, 32);
		Graphics g = clipped.getGraphics();
		g.setClip(0, 17, 32, 15);
		sheet.drawImage(g, 0, 16, 16, 2);
		assertArrayEquals(colours(PALETTE_0, new int[] { 0, 1 }), pixels(clipped, 16, 17, 2, 1));
		sheet.currentPalette = 1;
		assertArrayEquals(colours(PALETTE_1, new int[] { 0, 1, 2, 3 }), frame(sheet, 0, 0, 4, 6));
	}

	/**
	 * Draws entry i of animation 0 at (16, 16) and reads back the 2x2 pixels at (16 + dx, 16 + dy).
	 */
	private static int[] frame(SpriteSheet sheet, int i, int attrib, int dx, int dy) {
		Image image = Image.createImage(32, 32);
		sheet.drawFrameSprite(image.getGraphics(), 0, i, 16, 16, attrib, 0, 0);
		return pixels(image, 16 + dx, 16 + dy, 2, 2);
	}

	@Test
	public void textIsMeasuredAndDrawnWithAnchorsAndPalettes() {
		// Part 0 sets a spacing of 1; 'A' and 'B' are solid glyphs 6 and 7 wide, all 4 high.
		int[] parts = new int[('B' + 1) * 4];
		parts[1] = 1;
		parts['A' * 4] = 1;
		parts['B' * 4] = 2;
		int[] glyph = new int[28];
		Arrays.fill(glyph, 1);
		SpriteSheet font = sheet(new int[] { 3, 4, 6, 4, 7, 4 }, parts, new int[0], new int[0],
				new int[0], 0x8888, new int[][] { PALETTE_0, PALETTE_1 }, 22018,
				new int[][] { new int[12], glyph, glyph });
		font.lineSpacing = 2;

		font.measureText("AB\n\u00010A");
		assertEquals(14, SpriteSheet.textWidth);
		assertEquals(10, SpriteSheet.textHeight);
		assertEquals(7, SpriteSheet.lineWidths[1]);

		Image image = Image.createImage(32, 32);
		font.drawText(image.getGraphics(), "A\u00011B", 20, 20, Graphics.RIGHT | Graphics.BOTTOM);
		assertArrayEquals(new int[] { WHITE, PALETTE_0[1], PALETTE_0[1] }, pixels(image, 5, 16, 3, 1));
		assertArrayEquals(new int[] { PALETTE_0[1], WHITE, PALETTE_1[1], PALETTE_1[1] },
				pixels(image, 11, 16, 4, 1));
		assertEquals(WHITE, pixels(image, 6, 15, 1, 1)[0]);
		assertEquals(0, font.currentPalette);

		image = Image.createImage(40, 40);
		font.drawMultilineText(image.getGraphics(), "A\nAB", 20, 20,
				Graphics.HCENTER | Graphics.VCENTER);
		assertArrayEquals(new int[] { WHITE, PALETTE_0[1] }, pixels(image, 16, 15, 2, 1));
		assertEquals(WHITE, pixels(image, 17, 14, 1, 1)[0]);
		assertArrayEquals(new int[] { WHITE, PALETTE_0[1] }, pixels(image, 12, 21, 2, 1));
		assertEquals(-1, SpriteSheet.textEnd);
	}
}
