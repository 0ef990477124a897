/*
 * Holds a packed set of sprite frames sharing one palette, rebuilds each frame into standalone PNG
 * bytes on demand, and draws or hit-tests frames by their stored offsets and sizes. The
 * constructor reads the whole stream into data. buildPng slices a frame's record, the palette and
 * the frame's pixel chunk into PNG bytes, which loadImage or draw turn into an Image kept in
 * images. isWithin, overlaps, draw and buildPng all read the same 12-byte records.
 */
package rpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	// 1 keeps the last built PNG bytes, 2 keeps the last created image, 3 keeps every frame's image
	private byte mode;

	private byte[] frameBytes;

	private Image[] images;

	// byte 0: frame count; then 12 bytes per frame; then the shared palette length and data
	private byte[] data;

	private Image currentImage;

	/**
	 * Starts at -1 so the first draw never counts as a repeat of the previous frame.
	 */
	private byte lastDrawn;

	private static final byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
			0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0 };

	private static final byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	byte frameCount;

	public SpriteSheet(DataInputStream stream, int mode) throws Exception {
		this.mode = (byte) mode;
		this.data = readAll(stream);
		this.frameCount = data[0];
		this.lastDrawn = -1;
		images = new Image[frameCount];
		// Any other mode is replaced by 3 and every frame is decoded now; mode 3 leaves images
		// empty so frames are built on first draw.
		if (mode != 3) {
			this.mode = 3;
			for (byte i = 0; i < frameCount; i++) {
				loadImage(i);
			}
		}

	}

	/**
	 * True only when the frame lies fully inside the clip: left and top edges must be strictly
	 * past clipX and clipY, right and bottom may touch. For example, x=10, offset -2 and width 16
	 * give edges 8 and 24, which fit a clip of 0 to 24.
	 */
	final boolean isWithin(byte index, int x, int y, int clipX, int clipY, int clipRight, int clipBottom) {
		if (index >= frameCount) {
			return false;
		}
		return (x + data[(7 + index * 12)] > clipX) && (y + data[(8 + index * 12)] > clipY)
				&& (x + data[(7 + index * 12)] + (data[(1 + index * 12)] & 0xFF) <= clipRight)
				&& (y + data[(8 + index * 12)] + (data[(2 + index * 12)] & 0xFF) <= clipBottom);
	}

	final void loadImage(byte index) throws Exception {
		byte[] imageData = buildPng(index);
		images[index] = Image.createImage(imageData, 0, imageData.length);
	}

	final void releaseImage(byte index) throws Exception {
		images[index] = null;
	}

	// Assembles a complete PNG file from the fixed header, the frame's size, the shared palette and the frame's pixel chunk
	private final byte[] buildPng(byte index) throws Exception {
		// The palette length is two big-endian bytes right after the last frame record, and the
		// palette itself starts one byte later.
		int paletteSize = (data[(12 * frameCount + 1)] << 8) + (data[(12 * frameCount + 2)] & 0xFF);

		int pixelSize = (data[(12 * index + 5)] << 8) + (data[(12 * index + 6)] & 0xFF);

		byte[] png = new byte[pngHeader.length + 4 + paletteSize + pixelSize + pngTrailer.length];

		System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);

		System.arraycopy(data, (9 + 12 * index), png, pngHeader.length, 4);

		System.arraycopy(data, (12 * frameCount + 3), png, pngHeader.length + 4, paletteSize);

		// Record bytes 3 and 4 give where this frame's pixel chunk starts in data, and bytes 5 and
		// 6 give its length.
		System.arraycopy(data, ((data[(12 * index + 3)] << 8) + (data[(12 * index + 4)] & 0xFF)), png,
				pngHeader.length + 4 + paletteSize, pixelSize);

		System.arraycopy(pngTrailer, 0, png, pngHeader.length + 4 + paletteSize + pixelSize, pngTrailer.length);

		// low bytes of the IHDR width and height
		png[19] = data[(1 + 12 * index)];
		png[23] = data[(2 + 12 * index)];
		return png;
	}

	/**
	 * True when the frame's box touches the rectangle at all, using the reverse comparisons of
	 * isWithin.
	 */
	final boolean overlaps(byte id, int x, int y, int left, int top, int right, int bottom) {
		if (id >= frameCount) {
			return false;
		}
		return (x + data[(7 + id * 12)] <= right) && (y + data[(8 + id * 12)] <= bottom)
				&& (x + data[(7 + id * 12)] + (data[(1 + id * 12)] & 0xFF) > left)
				&& (y + data[(8 + id * 12)] + (data[(2 + id * 12)] & 0xFF) > top);
	}

	final boolean draw(Graphics graphics, int id, int x, int y) throws Exception {
		if (id >= frameCount) {
			return false;
		}
		// Skips frames lying entirely off the screen.
		if ((x + data[(7 + id * 12)] <= GameCanvas.screenWidth)
				&& (y + data[(8 + id * 12)] <= GameCanvas.screenHeight)
				&& (x + data[(7 + id * 12)] + (data[(1 + id * 12)] & 0xFF) > 0)
				&& (y + data[(8 + id * 12)] + (data[(2 + id * 12)] & 0xFF) > 0)) {
			if ((mode == 3) && (images[id] != null)) {
				// Anchor 20 is TOP|LEFT, so the offset point is the image's top-left corner.
				graphics.drawImage(images[id], x + data[(7 + id * 12)], y + data[(8 + id * 12)], 20);
				return true;
			}
			graphics.setColor(255, 255, 255);
			// Bytes are rebuilt unless the same frame repeats under mode 1 or 2, and the image is
			// recreated unless it repeats under mode 2.
			if ((lastDrawn != id) || ((mode != 1) && (mode != 2))) {
				frameBytes = buildPng((byte) id);
			}
			if ((lastDrawn != id) || (mode != 2)) {
				currentImage = null;
				currentImage = Image.createImage(frameBytes, 0, frameBytes.length);
			}
			// Caching the image lets later mode 3 draws of this frame take the path above.
			images[id] = currentImage;
			graphics.drawImage(currentImage, x + data[(7 + id * 12)], y + data[(8 + id * 12)], 20);
			lastDrawn = (byte) id;

			if (mode != 1) {
				frameBytes = null;
			}
			if (mode != 2) {
				currentImage = null;
			}
			return true;
		}
		return false;
	}

	private static final byte[] readAll(DataInputStream stream) throws IOException {
		int i = 0;
		byte[] data = new byte[1024];
		int offset = 0;
		byte[] temp = null;
		while ((i = stream.read(data, offset, data.length - offset)) != -1) {
			// When the buffer fills, it grows by 1024 bytes. An empty stream yields an empty
			// array, and the constructor then fails reading the frame count.
			if ((offset += i) == data.length) {
				temp = new byte[data.length + 1024];
				System.arraycopy(data, 0, temp, 0, offset);
				data = temp;
			}
		}
		temp = new byte[offset];
		System.arraycopy(data, 0, temp, 0, offset);
		stream.close();

		return temp;
	}
}
