/*
 * Reads a binary sprite resource into little-endian tables and draws from them. parse fills width
 * and height pairs per image, part records, frame records, up to 16 palettes and packed pixel data
 * per image. decodeFrame turns one image's palette indices into ARGB in the static pixelBuffer,
 * which every instance shares, and drawImage wraps that in an Image or takes one from imageCache.
 * drawFrameSprite picks a frame record, drawFrame walks that group's parts, drawPart places and
 * flips each image, and drawImage clips and draws it. The text methods reuse partInfo as a glyph
 * table indexed by character code and share static layout fields, so load must run before any
 * drawing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

	/**
	 * Holds one decoded image at a time, so width times height, rounded up to the packing group,
	 * must stay within 12288 pixels; each decode overwrites it.
	 */
	public static int[] pixelBuffer = new int[12288];

	/**
	 * Indexed [palette][color] as ARGB; createImages sets it to null.
	 */
	public int[][] palettes;
	public int paletteCount;
	/**
	 * Palette that decodeFrame reads, and the imageCache row that drawImage uses.
	 */
	public int currentPalette;
	/**
	 * parse sets this when any palette entry is not fully opaque; drawImage passes it to
	 * createRGBImage for images it decodes on the spot.
	 */
	public boolean hasAlpha;

	/**
	 * Two unsigned bytes per image, width then height; its length divided by two is the image
	 * count.
	 */
	public byte[] frameSizes;
	/**
	 * For part group n, partCounts[n] records in partInfo start at record partStarts[n].
	 */
	public short[] partCounts;
	public short[] partStarts;
	public byte[] partData;
	/**
	 * Four-byte records: image index low byte, signed x and y offsets, then a flag byte whose low
	 * four bits are flip bits and whose top two bits extend the index.
	 */
	public byte[] partInfo;
	/**
	 * frameStarts[f] is the first five-byte frameData record of frame f; getGroupFrame returns
	 * frameGroups[f].
	 */
	public short[] frameGroups;
	public short[] frameStarts;
	/**
	 * Five-byte records: group index low byte, an unsigned byte read by getFrameValue, signed x
	 * and y offsets, then flags laid out like partInfo's.
	 */
	public byte[] frameData;
	/**
	 * Chooses the decoding branch in decodeFrame.
	 */
	public short pixelFormat;
	/**
	 * One packed index array per image; createImages releases them.
	 */
	public byte[][] pixelData;

	/**
	 * Indexed [image][palette]; only decodeFrame fills it, and only when asked to cache.
	 */
	public int[][][] decodedCache;
	/**
	 * Indexed [palette][image]; entries stay null for images with zero width or height.
	 */
	public Image[][] imageCache;

	public static int textWidth;
	public static int textHeight;
		  public int lineSpacing = 0;

		  /**
		   * When non-negative, measureText and drawText handle only the characters from textStart
		   * up to, but not including, textEnd; -1 means the whole string.
		   */
		  public static int textStart = -1;
		  public static int textEnd = -1;
		  /**
		   * Width of each line from the last measureText; with 20 slots, measured text may hold at
		   * most 19 newlines.
		   */
		  public static int[] lineWidths = new int[20];

	public SpriteSheet() {
	}

	public SpriteSheet(String s) {
		load(s);
	}

	/**
	 * Reads at most 38000 bytes, so a longer resource is cut off, then parses them; a missing
	 * resource or any other failure is swallowed and leaves the fields unset.
	 */
	public final void load(String name) {

		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(name + ".bsprite");

			int size = 38000;
			byte[] data = new byte[size];
			// One read may hand over only part of the stream.
			int n = 0;
			int r;
			while (n < size && (r = is.read(data, n, size - n)) > 0)
				n += r;
			is.close();

			parse(data, 0);
		} catch (Exception e) {
		}

	}

	/**
	 * Sets hasAlpha after load, so it replaces the value parse derived from the palettes.
	 */
	public final void loadWithAlpha(String s, boolean ha, boolean b) {
		load(s);
		hasAlpha = ha;
	}

	/**
	 * Each section starts with a little-endian 16-bit count, built as the low byte plus the high
	 * byte shifted left by 8. A count of 0 or below skips the section and leaves its arrays null.
	 * Any exception ends parsing silently and leaves later fields unset.
	 */
	public final void parse(byte[] data, int pointer) {
		try {
			System.gc();
			// skip the header
			pointer += 6;

			short frames = 0;
			// frames is kept for the pixel section at the end, which holds one block per image.
			if ((frames = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8))) > 0) {
				this.frameSizes = new byte[frames << 1];
				System.arraycopy(data, pointer, this.frameSizes, 0,
						this.frameSizes.length);
				pointer += this.frameSizes.length;
			}

			short count;
			if ((count = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8))) > 0) {
				this.partInfo = new byte[count << 2];
				System.arraycopy(data, pointer, this.partInfo, 0,
						this.partInfo.length);
				pointer += this.partInfo.length;
			}

			if ((count = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8))) > 0) {
				this.partCounts = new short[count];
				this.partStarts = new short[count];
				for (int i = 0; i < count; ++i) {
					this.partCounts[i] = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
					this.partStarts[i] = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
				}

				// The part table is followed by count times four bytes, which are copied into
				// partData.
				int col = count << 2;
				this.partData = new byte[col];
				for (int i = 0; i < col; ++i) {
					this.partData[i] = data[pointer++];
				}
			}

			if ((count = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8))) > 0) {
				this.frameData = new byte[count * 5];
				System.arraycopy(data, pointer, this.frameData, 0,
						this.frameData.length);
				pointer += this.frameData.length;
			}

			if ((count = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8))) > 0) {
				this.frameGroups = new short[count];
				this.frameStarts = new short[count];
				for (int i = 0; i < count; ++i) {
					this.frameGroups[i] = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
					this.frameStarts[i] = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
				}
			}

			// paletteCount must be at most 16, the size of palettes; every palette has colors
			// entries.
			short paletteFormat = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
			this.paletteCount = data[pointer++] & 255;
			int colors = data[pointer++] & 255;
			this.palettes = new int[16][];
			for (int i = 0; i < this.paletteCount; ++i) {
				// Allocated before the switch, so an unknown format leaves the palette all zeros
				// and reads no bytes for it.
				this.palettes[i] = new int[colors];

				switch (paletteFormat) {
				// The cast is needed because paletteFormat is a signed short and 0x8888 as an int
				// does not fit in one.
				case (short) 0x8888:
					// 32-bit ARGB entries
					for (int j = 0; j < colors; ++j) {
						int color = (data[pointer++] & 255)
								+ ((data[pointer++] & 255) << 8)
								+ ((data[pointer++] & 255) << 16)
								+ ((data[pointer++] & 255) << 24);
						// One entry that is not fully opaque turns hasAlpha on for the whole
						// sheet.
						if ((color & 0xFF000000) != 0xFF000000) {
							this.hasAlpha = true;
						}

						this.palettes[i][j] = color;
					}
					break;
				case 0x4444:
					// 16-bit ARGB4444 entries expanded to ARGB8888
					for (int j = 0; j < colors; ++j) {
						int color = (data[pointer++] & 255) + ((data[pointer++] & 255) << 8);
						if ((color & 0xF000) != 0xF000) {
							this.hasAlpha = true;
						}

						// Each nibble is doubled: 0xF8A3 becomes 0xFF88AA33.
						this.palettes[i][j] = ((color & 0xF000) << 16)
								| ((color & 0xF000) << 12)
								| ((color & 0x0F00) << 12)
								| ((color & 0x0F00) << 8)
								| ((color & 240) << 8) | ((color & 240) << 4)
								| ((color & 15) << 4) | color & 15;
					}
					break;
				default:
					break;
				}

			}

			this.pixelFormat = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
			if (frames > 0) {
				this.pixelData = new byte[frames][];

				for (int i = 0; i < frames; ++i) {
					// Each image block has a 16-bit length before its bytes.
					short length = (short) ((data[pointer++] & 255) + ((data[pointer++] & 255) << 8));
					this.pixelData[i] = new byte[length];
					System.arraycopy(data, pointer, this.pixelData[i], 0,
							length);
					pointer += length;
				}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Decodes every image under every palette into imageCache, then drops pixelData and palettes,
	 * so afterwards decodeFrame returns null and drawing depends on the cache alone. frameSizes
	 * must be set. currentPalette is switched for each palette because decodeFrame reads it, and
	 * it is restored at the end.
	 */
	public final void createImages() {
		int savedPalette = this.currentPalette;
		int frames = (this.frameSizes.length >> 1);
		this.imageCache = new Image[this.paletteCount][frames];

		for (int i = 0; i < frames; ++i) {
			for (int j = 0; j < this.paletteCount; ++j) {
				this.currentPalette = j;

				int[] data;
				int offset = i << 1;
				int width = this.frameSizes[offset] & 255;
				int height = this.frameSizes[offset + 1] & 255;
				if (width <= 0 || height <= 0)
					continue;

				if ((data = decodeFrame(i, 0, false)) != null) {
					// Alpha is chosen per image by looking for a pixel whose top byte is not 0xFF,
					// so opaque images are created without alpha processing.
					boolean hasAlpha = false;
					int k = 0;
					for (int n = width * height; k < n; ++k) {
						if ((data[k] & 0xFF000000) != 0xFF000000) {
							hasAlpha = true;
							break;
						}
					}

					this.imageCache[j][i] = Image.createRGBImage(data, width,
							height, hasAlpha);
				}
			}
			// An image's indices are freed as soon as all its palettes are decoded, which keeps
			// peak memory down.
			this.pixelData[i] = null;
			System.gc();
		}

		this.pixelData = null;
		this.palettes = null;
		this.currentPalette = savedPalette;
		System.gc();
	}

	/**
	 * Decodes images start through end, inclusive, under one palette into imageCache. It allocates
	 * rows only when they are missing and keeps pixelData, so it can be called again for other
	 * palettes or ranges. An end of -1 means the last image; failures, including a paletteIndex
	 * outside the rows, are swallowed.
	 */
	public final void createImageRange(int paletteIndex, int start, int end) {
		try {
			if (end == -1) {
				end = (this.frameSizes.length >> 1) - 1;
			}
			if (this.imageCache == null) {
				this.imageCache = new Image[this.paletteCount][];
			}
			if (this.imageCache[paletteIndex] == null) {
				this.imageCache[paletteIndex] = new Image[this.frameSizes.length >> 1];
			}
			int savedPalette = this.currentPalette;
			this.currentPalette = paletteIndex;
			System.gc();
			for (int i = start; i <= end; ++i) {
				int offset = i << 1;
				int width = this.frameSizes[offset] & 255;
				int height = this.frameSizes[offset + 1] & 255;
				if (width <= 0 || height <= 0) {
					continue;
				}
				int[] data = decodeFrame(i, 0, false);
				if (data == null) {
					continue;
				}

				boolean hasAlpha = false;
				int k = 0;
				for (int n = width * height; k < n; ++k) {
					if ((data[k] & 0xFF000000) != 0xFF000000) {
						hasAlpha = true;
						break;
					}
				}
				this.imageCache[paletteIndex][i] = Image.createRGBImage(data,
						width, height, hasAlpha);
			}

			this.currentPalette = savedPalette;
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns unsigned byte 1 of record aIndex of frame aFrame, the byte that drawFrameSprite does
	 * not read.
	 */
	public final int getFrameValue(int aFrame, int aIndex) {
		return this.frameData[((this.frameStarts[aFrame] + aIndex) * 5) + 1]
				& 255;
	}

	public final int getGroupFrame(int aFrame) {
		return this.frameGroups[aFrame];
	}

	public final int getFrameWidth(int aImage) {
		return this.frameSizes[aImage << 1] & 255;
	}

	public final void drawFrameSprite(Graphics g, int aFrame, int i, int x,
			int y, int attrib, int offsetX, int offsetY) {
		// Offsets add when the matching flip bit in attrib is set and subtract otherwise; the
		// position passed on is x - offsetX, y - offsetY. With attrib 0, offsetX 0 and offset 5,
		// offsetX becomes -5 and drawing lands at x + 5.
		int m = (this.frameStarts[aFrame] + i) * 5;

		// The group index takes byte 0 as its low eight bits and the top two bits of byte 4 as
		// bits 8 and 9: byte 0 of 0x10 with byte 4 of 0x40 gives 0x110, which is 272.
		int n = (this.frameData[m] & 255)
				| ((this.frameData[(m + 4)] & 192) << 2);

		if ((attrib & 0x1) != 0)
			offsetX += this.frameData[(m + 2)];
		else {
			offsetX -= this.frameData[(m + 2)];
		}

		if ((attrib & 0x2) != 0)
			offsetY += this.frameData[(m + 3)];
		else {
			offsetY -= this.frameData[(m + 3)];
		}

		// Because & binds before ^, the record's low four flag bits toggle the caller's flip bits.
		drawFrame(g, n, x - offsetX, y - offsetY, attrib ^ this.frameData[(m + 4)] & 15, offsetX,
				offsetY);
	}

	public final void drawFrame(Graphics g, int n, int x, int y, int attrib, int offsetX,
			int offsetY) {
		// Parts are drawn in record order, so later parts cover earlier ones.
		int np = this.partCounts[n];
		for (int i = 0; i < np; ++i)
			drawPart(g, n, i, x, y, attrib, offsetX, offsetY);
	}

	public final void drawPart(Graphics g, int n, int i, int x, int y,
			int attrib, int offsetX, int offsetY) {
		int m = (this.partStarts[n] + i) << 2;

		// The image index is built as in drawFrameSprite, from byte 0 and the top two bits of byte
		// 3.
		int n2 = (this.partInfo[m] & 255)
				| ((this.partInfo[(m + 3)] & 192) << 2);

		// A horizontal flip mirrors the offset and then the image width about x: with offset 4 and
		// width 10 at x 100, the image starts at 104 unflipped and at 86 flipped.
		if ((attrib & 0x1) != 0)
			x -= this.partInfo[(m + 1)];
		else {
			x += this.partInfo[(m + 1)];
		}

		if ((attrib & 0x2) != 0)
			y -= this.partInfo[(m + 2)];
		else {
			y += this.partInfo[(m + 2)];
		}

		if ((attrib & 0x1) != 0)
			x -= this.frameSizes[(n2 << 1)] & 255;
		if ((attrib & 0x2) != 0) {
			y -= this.frameSizes[((n2 << 1) + 1)] & 255;
		}
		// The record's low four flag bits toggle the flips that are passed down.
		drawImage(g, n2, x, y, attrib ^ (this.partInfo[(m + 3)] & 15));
	}

	/**
	 * n2 is doubled in place to address frameSizes, so n2 >> 1 below gives back the image index.
	 */
	public final void drawImage(Graphics g, int n2, int x, int y, int attrib) {
		int fw, fh;

		if ((fw = this.frameSizes[(n2 <<= 1)] & 255) <= 0
				|| (fh = this.frameSizes[(n2 + 1)] & 255) <= 0)
			return;
		int ox = g.getClipX();
		int oy = g.getClipY();
		int ow = g.getClipWidth();
		int oh = g.getClipHeight();

		// Images that lie wholly outside the clip return before any cache lookup or decode.
		if (x + fw < ox || y + fh < oy || x >= ox + ow || y >= oy + oh) {
			return;
		}

		Image temp = null;
		if ((this.imageCache != null)
				&& (this.currentPalette < this.imageCache.length)
				&& (this.imageCache[this.currentPalette] != null)) {
			temp = this.imageCache[this.currentPalette][(n2 >> 1)];
		}

		// Without a cached Image for this palette, the image is decoded and wrapped in a new Image
		// on every call, using the sheet-wide hasAlpha.
		if (temp == null) {
			int[] data;
			if ((data = decodeFrame(n2 >> 1, attrib, false)) == null) {
				return;
			}
			temp = Image.createRGBImage(data, fw, fh, this.hasAlpha);
		}

		int w = temp.getWidth();
		int h = temp.getHeight();
		int a = 0;

		// Rows above the clip are skipped through the source offset a. A vertical flip draws the
		// source's bottom row first, so there a skips the rows cut at the bottom instead.
		if (y < oy) {
			a = oy - y;
			h -= a;
			y = oy;
		}

		if (y + h > oy + oh)
			h = oy + oh - y;
		// Example: height 20 with 5 rows cut above leaves a at 5 and h at 15; with a vertical
		// flip, a becomes 20 - 5 - 15 = 0.
		if ((attrib & 0x2) != 0)
			a = temp.getHeight() - a - h;
		// Bit 1 gives a horizontal mirror, bit 2 alone gives a vertical one (mirror plus a
		// 180-degree turn), and both give a 180-degree turn; horizontal clipping is left to the
		// Graphics clip.
		if ((attrib & 0x1) != 0)
			if ((attrib & 0x2) != 0)
				g.drawRegion(temp, 0, a, w, h, Sprite.TRANS_ROT180, x, y, 0);
			else {
				g.drawRegion(temp, 0, a, w, h, Sprite.TRANS_MIRROR, x, y, 0);
			}
		else if ((attrib & 0x2) != 0)
			g.drawRegion(temp, 0, a, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
		else
			g.drawRegion(temp, 0, a, w, h, Sprite.TRANS_NONE, x, y, 0);
	}

	/**
	 * Returns the cached copy for this image and palette if one exists. Otherwise it decodes into
	 * the shared pixelBuffer and returns that buffer itself, which the next decode overwrites, so
	 * callers must use it at once. It returns null when the image's indices or the current palette
	 * are gone. Indices are packed row after row with no row padding, high bits first.
	 */
	private final int[] decodeFrame(int n, int attrib, boolean cache) {
		if ((this.decodedCache != null)
				&& (this.decodedCache[n][this.currentPalette] != null)) {
			return this.decodedCache[n][this.currentPalette];
		}
		if ((this.pixelData != null) && (this.pixelData[n] != null)) {
			int[] p;
			if ((p = this.palettes[this.currentPalette]) == null) {
				return null;
			}
			int offset = n << 1;
			int width = this.frameSizes[offset] & 255;
			int height = this.frameSizes[(offset + 1)] & 255;
			int j = 0;
			int pos = 0;

			if (this.pixelFormat == 512) {
				// 1 bit per pixel
				byte[] pixelData = this.pixelData[n];
				int i = 0;
				j = 0;
				// The loop writes whole bytes, so when width times height is not a multiple of
				// eight, up to seven pixels past the end are written.
				for (int length = width * height; i < length;) {
					// The mask after each shift drops the sign bits that a negative byte brings
					// in.
					pixelBuffer[(i++)] = p[((pixelData[j] >> 7) & 0x1)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 6) & 0x1)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 5) & 0x1)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 4) & 0x1)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 3) & 0x1)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 2) & 0x1)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 1) & 0x1)];
					pixelBuffer[(i++)] = p[(pixelData[j] & 0x1)];

					++j;
				}

				pos = i;
			} else if (this.pixelFormat == 1024) {
				// 2 bits per pixel
				byte[] pixelData = this.pixelData[n];
				int i = 0;
				j = 0;
				for (int length = width * height; i < length;) {
					// Example: the byte 0xB4 yields indices 2, 3, 1 and 0.
					pixelBuffer[(i++)] = p[((pixelData[j] >> 6) & 0x3)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 4) & 0x3)];
					pixelBuffer[(i++)] = p[((pixelData[j] >> 2) & 0x3)];
					pixelBuffer[(i++)] = p[(pixelData[j] & 0x3)];

					++j;
				}

				pos = i;
			} else if (this.pixelFormat == 5632) {
				// 4 bits per pixel
				byte[] pixelData = this.pixelData[n];
				int i = 0;
				j = 0;
				for (int length = width * height; i < length;) {
					pixelBuffer[(i++)] = p[((pixelData[j] >> 4) & 0xF)];
					pixelBuffer[(i++)] = p[(pixelData[j] & 0xF)];

					++j;
				}

				pos = i;
			}

			else if (this.pixelFormat == 22018) {
				// 8 bits per pixel
				byte[] pixelData = this.pixelData[n];
				// With one byte per pixel, the byte index equals the pixel position.
				for (int i = width * height - 1; i >= 0; --i) {
					pixelBuffer[i] = p[(pixelData[i] & 255)];
				}

				pos = width * height;
			} else if (this.pixelFormat == 10225) {
				// run-length encoded: values above 127 start a run of the next index
				byte[] pixelData = this.pixelData[n];
				int i = 0;
				j = 0;
				for (int length = width * height; j < length;) {
					int pixel = pixelData[(i++)] & 255;
					int relPixel;
					int k;
					// Example: the bytes 0x83 0x05 give three pixels of palette entry 5, and a
					// lone 0x07 gives one pixel of entry 7.
					if (pixel > 127) {
						relPixel = p[(pixelData[(i++)] & 255)];
						k = pixel - 128;
						while (k-- > 0)
							pixelBuffer[(j++)] = relPixel;
					} else {
						pixelBuffer[(j++)] = p[pixel];
					}
				}

				pos = j;
			}

			// pos is the number of pixels written, which is what the cached copy keeps.
			if (cache) {
				if (this.decodedCache == null) {
					this.decodedCache = new int[this.pixelData.length][this.paletteCount][];
				}
				this.decodedCache[n][this.currentPalette] = new int[pos];
				System.arraycopy(pixelBuffer, 0,
						this.decodedCache[n][this.currentPalette], 0, pos);
			}

			return pixelBuffer;
		}

		return null;
	}

	  /**
	   * Fills the static textWidth, textHeight and lineWidths. A glyph advances by its image
	   * width, its x offset and partInfo[1], a space as in drawText; the last spacing is removed
	   * once. Widths 6 and 7 with spacing 1 give 14.
	   */
	  public final void measureText(String s) {
		    textWidth = 0;
		    // textHeight starts at one glyph height, taken from image 0, and grows by lineSpacing
		    // plus that height at each newline.
		    textHeight = (this.frameSizes[1] & 255);
		    int x = 0;
		    int m = 0;
		    int start = textStart >= 0 ? textStart : 0;
		    int end = textEnd >= 0 ? textEnd : s.length();
		    for (int i = start; i < end; i++) {
		      int character;
		      // Characters are cut to their low byte, which indexes partInfo's four-byte records.
		      if ((character = s.charAt(i) & 0xFF) == 10) {
		        if (x > textWidth) {
		          textWidth = x;
		        }
		        lineWidths[m] = x;
		        m++; x = 0;
		        textHeight += this.lineSpacing + (this.frameSizes[1] & 255);
		      }
		      else if (character < 32) {
		        switch (character) {
		        // Control code 1 skips its palette digit, so it adds no width; other codes below
		        // 32 add nothing.
		        case 1: 
		          i++; s.charAt(i);
		        }
		        
		      } else if (character == 32) {
		        x += (this.frameSizes[0] & 255) + this.partInfo[1] + 1;
		      } else {
		        int n = character << 2;
		        int n2 = this.partInfo[n] & 0xFF;
		        x += (this.frameSizes[(n2 << 1)] & 255) + this.partInfo[(n + 1)] + this.partInfo[1];
		      }
		    }
		    if (x > textWidth) {
		      textWidth = x;
		    }
		    lineWidths[m] = x;
		    if (textWidth > 0) {
		      textWidth -= this.partInfo[1];
		    }
		  }

		  /**
		   * Draws glyphs left to right from partInfo records indexed by character code, moved down
		   * by partInfo[2]. BOTTOM wins over VCENTER and RIGHT over HCENTER; with any of these
		   * bits set it measures first, so a width of 40 centered at x 120 starts at 100.
		   */
		  public final void drawText(Graphics g, String s, int x, int y, int anchor) {
		    y += this.partInfo[2];
		    if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
		      measureText(s);
		      if ((anchor & Graphics.BOTTOM) != 0) y -= textHeight; else if ((anchor & Graphics.VCENTER) != 0) {
		        y -= (textHeight >> 1);
		      }
		      if ((anchor & Graphics.RIGHT) != 0) x -= textWidth; else if ((anchor & Graphics.HCENTER) != 0) {
		        x -= (textWidth >> 1);
		      }
		    }
		    int ox = x;
		    int oy = y;
		    int m = 0; int originalPalette = this.currentPalette;
		    int start = textStart >= 0 ? textStart : 0;
		    int end = textEnd >= 0 ? textEnd : s.length();
		    for (int i = start; i < end; i++) {
		      int character;
		      if ((character = s.charAt(i) & 0xFF) == 32) {
		        x += (this.frameSizes[0] & 255) + this.partInfo[1] + 1;
		      }
		      else if (character == 10) {
		        x = ox;
		        y += this.lineSpacing + (this.frameSizes[1] & 255);
		      }
		      else if (character < 32)
		      {
		        // control code 1 selects the palette given by the next character
		        switch (character) {
		        case 1: 
		          i++;
		          // Only the digits 0 to 2 change the palette; any other character after code 1 is
		          // consumed and ignored.
		          switch (s.charAt(i)) {
		          case '0': 
		            this.currentPalette = 0; continue;
		          case '1': 
		            this.currentPalette = 1; continue;
		          case '2': 
		            this.currentPalette = 2;
		          }
		          break;
		        }
		        
		      } else {
		        int n = character << 2;
		        int n2 = this.partInfo[n] & 0xFF;
		        // Each glyph is drawn at its own x and y offsets, with no flip, under
		        // currentPalette.
		        drawImage(g, n2, x + this.partInfo[(n + 1)], y + this.partInfo[(n + 2)], 0);
		        
		        x += (this.frameSizes[(n2 << 1)] & 255) + this.partInfo[(n + 1)] + this.partInfo[1];
		      }
		    }
		    // Restoring the palette keeps color codes from lasting past this call.
		    this.currentPalette = originalPalette;
		  }

		  /**
		   * Splits the string at newlines and shifts the block vertically once for its whole
		   * height. It then draws each line through drawText, with textStart and textEnd set to
		   * that line, so horizontal anchoring measures each line alone. offsets holds 100
		   * entries, so the text may hold at most 99 newlines.
		   */
		  public final void drawMultilineText(Graphics g, String s, int x, int y, int anchor)
		  {
		    int numLines = 0; int length = s.length();
		    int[] offsets = new int[100];
		    for (int i = 0; i < length; i++) {
		      if (s.charAt(i) == '\n') {
		        offsets[(numLines++)] = i;
		      }
		    }
		    offsets[(numLines++)] = length;
		    int lh = this.lineSpacing + (this.frameSizes[1] & 255);
		    // Example: three lines of glyph height 10 with spacing 2 give lh 12 and ch 34, and
		    // VCENTER moves y up by 17.
		    int ch = lh * (numLines - 1) + (this.frameSizes[1] & 255);
		    if ((anchor & Graphics.BOTTOM) != 0) y -= ch; else if ((anchor & Graphics.VCENTER) != 0) {
		      y -= (ch >> 1);
		    }
		    // Cleared so drawText does not shift each line again.
		    anchor &= ~Graphics.VCENTER;
		    anchor &= ~Graphics.BOTTOM;
		    for (int i = 0; i < numLines; i++) {
		      textStart = (i > 0 ? offsets[(i - 1)] + 1 : 0);
		      textEnd = offsets[i];
		      drawText(g, s, x, y + i * lh, anchor);
		    }
		    // Reset so later calls see the whole string again.
		    textStart = -1;
		    textEnd = -1;
		  }
}
