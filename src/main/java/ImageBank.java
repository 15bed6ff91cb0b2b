/*
 * Keeps the game's images: 45 numbered slots plus one background, filled from PNG resources under
 * /images or from chunks of a packed .msr resource. loadChunks reads the chunk offset table and
 * leaves the stream open. decodeImage and setImage then pull chunks through readChunk, which
 * tracks the stream position so that reads in ascending order only skip forward. release closes
 * that stream. The drawing helpers paint slots, glyph strips, fills and gradients, and saveClip
 * and restoreClip let glyph drawing narrow the clip for each character and then return to the
 * caller's clip.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank
{
	public Image[] images = new Image[45];
	public Image background = null;
	public InputStream stream;
	/**
	 * Chunk i spans bytes offsets[i] up to offsets[i+1] of the .msr stream, so the table holds one
	 * more entry than there are chunks.
	 */
	public int[] offsets = null;
	public int position = 0;
	public String fileName;
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;

	public void loadChunks(String prefix) {
		fileName = prefix + ".msr";
		try {
			stream = getClass().getResourceAsStream(fileName);

			// The header's first integer plus one gives the table size, so the table's last entry
			// marks where the final chunk ends.
			int count = readInt() + 1;

			offsets = new int[count];
			for (int i = 0; i < count; ++i)
				offsets[i] = readInt();
		} catch (Exception e) {
			System.out.println("Error OpenChunkFile fileName=" + prefix + ".msr");
		}

		position = offsets[0];
		System.out.println("OpenChunkFile fileName=" + prefix + ".msr");
	}

	public void readChunk(int index, byte[] buffer) {
		try {
			if (position <= offsets[index]) {
				if (position < offsets[index])
					skipBytes(offsets[index] - position);
			} else {
				// An input stream can't rewind, so a backward seek reopens the resource and skips
				// from byte 0; e.g. standing at 500 and asking for a chunk at 300 reopens the
				// stream and skips 300.
				stream.close();
				stream = getClass().getResourceAsStream(fileName);
				skipBytes(offsets[index]);
			}
			readFully(buffer);
			// The full buffer ends where the next chunk starts.
			position = offsets[index + 1];
		} catch (Exception e) {
			System.out.println("==" + e);
		}
	}

	public void release() {
		offsets = null;
		try {
			stream.close();
		} catch (Exception ignored) {}
		stream = null;
		System.gc();
	}

	/**
	 * Covers fill eighths (0..8) of the area in black, as a vertical band from the left edge.
	 */
	public void drawBlankColumns(Graphics g, int x, int y, int w, int h, int fill) {
		g.setColor(0);
		// Width is scaled in integer math, e.g. w 40 with fill 3 covers 40*3/8 = 15 pixels.
		g.fillRect(x, y, w * fill / 8, h);
	}

	public void drawBackground(Graphics g, int x, int y) {
		if (background != null)
			g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Advances in reads of at most 1000 bytes, e.g. 2500 as 1000 + 1000 + 500, counting what each
	 * read returned. The end of the stream stops it.
	 */
	public void skipBytes(int count) {
		byte[] buffer = new byte[1000];
		try {
			while (count > 0) {
				int chunk = count > 1000 ? 1000 : count;
				int read = stream.read(buffer, 0, chunk);
				count = read < 0 ? 0 : count - read;
			}
		} catch (Exception ignored) {}
		buffer = null;
		System.gc();
	}

	public void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	public void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void releaseImages() {
		// Only slots 13 to 35 are cleared; the other slots stay loaded.
		for (int i = 13; i <= 35; ++i)
			images[i] = null;
		System.gc();
	}

	public void drawFrame(int index, Graphics g, int x, int y) {
		g.drawImage(images[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void drawText(Graphics g, int x, int y, String text) {
		saveClip(g);
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			// Each character takes a 6-pixel cell and shows a 5x5 glyph cut from the strip in slot
			// 44, with glyph n sitting n*5 pixels in; e.g. '3' at index 2 clips to x+12..x+16 and
			// draws the strip at x+12-15. Letters up to 'Z' map past the digits, so 'A' is glyph
			// 17, and any other character leaves its cell empty.
			if (ch >= '0' && ch <= 'Z') {
				int digit = ch - '0';
				// Restoring first makes clipRect intersect with the caller's clip rather than with
				// the previous glyph's cell.
				restoreClip(g);
				g.clipRect(x + 6 * i, y, 5, 5);
				g.drawImage(images[44], x + 6 * i - digit * 5, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		restoreClip(g);
	}

	public void drawFrameAt(int index, Graphics g, int x, int y) {
		g.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void loadBackground(String base) {
		background = null;
		String path = "/images/" + base + ".png";
		try {
			background = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("Ooops .. Error reading file " + path);
		}
	}

	public void loadImageAt(String base, int index) {
		String path = "/images/" + base + ".png";
		try {
			// Clearing the slot before loading leaves it null if createImage fails.
			images[index] = null;
			images[index] = Image.createImage(path);
		} catch (Exception ignored) {}
	}

	public void drawFrameBaseline(int index, Graphics g, int x, int y) {
		g.drawImage(images[index], x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawNumbers(Graphics g, int x, int y, String text) {
		saveClip(g);
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			// Same cell layout as drawText, but the glyphs are cut from the strip in slot 43.
			if (ch >= '0' && ch <= 'Z') {
				int digit = ch - '0';
				restoreClip(g);
				g.clipRect(x + 6 * i, y, 5, 5);
				g.drawImage(images[43], x + 6 * i - digit * 5, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		restoreClip(g);
	}

	public void drawBackgroundClipped(Graphics g, int x, int y, int w, int h, int offset, int category) {
		saveClip(g);
		g.clipRect(x, y, w, h);
		// Shifting the image left by w*offset brings its offset-th w-wide column into the clipped
		// area, e.g. offset 2 with w 30 shows background pixels 60..89.
		g.drawImage(background, x - w * offset, y, Graphics.TOP | Graphics.LEFT);
		restoreClip(g);
	}

	/**
	 * Covers fill eighths (0..8) of the area in black, as a horizontal band from the top edge.
	 */
	public void drawBlankRows(Graphics g, int x, int y, int w, int h, int fill) {
		g.setColor(0);
		g.fillRect(x, y, w, h * fill / 8);
	}

	public void setImage(int chunk, int index) {
		images[index] = null;
		images[index] = decodeImage(chunk);
	}

	public Image decodeImage(int index) {
		// Chunk size is the gap between neighbouring offsets, so loadChunks must have run and
		// index must be below the chunk count.
		byte[] data = new byte[offsets[index + 1] - offsets[index]];
		readChunk(index, data);
		Image image = Image.createImage(data, 0, data.length);
		data = null;
		System.gc();
		return image;
	}

	public void releaseBackground() {
		background = null;
		System.gc();
	}

	// Reads a little-endian 32-bit integer from the chunk stream.
	public int readInt() throws Exception {
		byte[] buffer = new byte[4];
		readFully(buffer);
		int value = (buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8) + ((buffer[2] & 0xFF) << 16) + ((buffer[3] & 0xFF) << 24);
		buffer = null;
		return value;
	}

	// One read may return fewer bytes than asked, so this reads until buffer is full or the stream
	// ends.
	public void readFully(byte[] buffer) throws Exception {
		for (int done = 0, read = 0; done < buffer.length && read >= 0; done += read)
			read = stream.read(buffer, done, buffer.length - done);
	}

	public void drawGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
		int topR = (topColor & 0xFF0000) >> 16;
		int topG = (topColor & 0xFF00) >> 8;
		int topB = topColor & 0xFF;
		int bottomR = (bottomColor & 0xFF0000) >> 16;
		int bottomG = (bottomColor & 0xFF00) >> 8;
		int bottomB = bottomColor & 0xFF;
		int midY = y + h / 2;
		int lastX = w - 1;

		// Rows are painted in pairs outward from the middle: the centre row gets topColor and rows
		// move toward bottomColor at the edges, with each channel interpolated in integers. With h
		// 10 the loop runs i from 0 to 4 and covers rows y+1 to y+9, and the outermost pair sits
		// four fifths of the way to bottomColor.
		for (int i = 0; i < h / 2; ++i) {
			int color = (((bottomR - topR) * i / (h / 2) + topR) << 16) + (((bottomG - topG) * i / (h / 2) + topG) << 8) + ((bottomB - topB) * i / (h / 2) + topB);
			g.setColor(color);
			g.drawLine(x, midY + i, x + lastX, midY + i);
			g.drawLine(x, midY - i, x + lastX, midY - i);
		}
	}

	public static void drawResource(String base, Graphics g, int x, int y) {
		String path = "/images/" + base + ".png";
		try {
			g.drawImage(Image.createImage(path), x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ignored) {}
	}

	public void drawStripes(Graphics g, int x, int y, int w, int h, int bgColor, int lineColor) {
		g.setColor(bgColor);
		g.fillRect(x, y, w, h);
		g.setColor(lineColor);
		for (int i = 1; i < h; i += 2)
			g.fillRect(x, y + i, w, 1);
	}
}
