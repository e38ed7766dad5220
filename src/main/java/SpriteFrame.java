/*
 * Holds one rectangle of a shared image with its anchor offset and draws it mirrored or flipped
 * through drawRegion, recomputing the anchor so the frame flips around the drawing point. Static
 * helpers flip int or byte pixel arrays stored row by row for the same two-bit transform codes.
 * loadImages gives every frame of a set one image. copyAt builds a copy through newCopy and hands
 * it a state, which the base setState ignores.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends Drawable {

	public static final short[] flipTable = { 0, 0x4000, 0x2000, (short) 0x6000 };

	/**
	 * anchorX and anchorY place the frame's top-left corner relative to the drawing point.
	 */
	public short anchorX, anchorY, width, height, extraA, extraB;

	public short frameIndex;
	public byte extraFlag;
	public short extraC;
	
	public short srcX, srcY;
	private static int magicNumber = 55524;
	public Image image;

	/**
	 * Copies geometry and metadata only; the target's srcX, srcY and image are left as they were.
	 */
	public void copyTo(SpriteFrame target) {
		target.anchorX = this.anchorX;
		target.anchorY = this.anchorY;
		target.width = this.width;
		target.height = this.height;
		target.extraA = this.extraA;
		target.extraB = this.extraB;
		target.frameIndex = this.frameIndex;
		target.extraC = this.extraC;
		target.extraFlag = this.extraFlag;
	}

	public int getX(int transform) {
		// With bit 2 set the box is mirrored about the drawing point: anchorX -3 and width 10 give
		// a left edge of -7.
		return (transform & 2) == 0 ? this.anchorX : -(this.anchorX + this.width);
	}

	public int getY(int transform) {
		return (transform & 1) == 0 ? this.anchorY : -(this.anchorY + this.height);
	}

	/**
	 * Flips keep the size, so the transform argument does not matter.
	 */
	public int getWidth(int dummy) {
		return this.width;
	}

	public int getHeight(int dummy) {
		return this.height;
	}

	public static void flipInts(int[] data, int width, int height, int transform) {
		// Flipping both ways equals reversing the whole array in one pass; otherwise bit 2 mirrors
		// each row and bit 1 reverses the row order.
		if (transform == 3) {
			reverseInts(data, width, height);
		} else {
			if ((transform & 2) != 0) {
				flipRowsInts(data, width, height);
			}

			if ((transform & 1) != 0) {
				flipColumnsInts(data, width, height);
			}

		}
	}

	/**
	 * Works over the full array length, so it matches the two flips only when data holds exactly
	 * width*height values.
	 */
	public static void reverseInts(int[] data, int width, int height) {
		int low = 0;

		int high;
		for (high = data.length - 1; low < high; --high) {
			int tmp = data[low];
			data[low] = data[high];
			data[high] = tmp;
			++low;
		}

	}

	/**
	 * Swaps width/2 pairs from both ends of each row inward, leaving an odd middle pixel in place:
	 * width 5 swaps columns 0 and 4, then 1 and 3.
	 */
	public static void flipRowsInts(int[] data, int width, int height) {
		int rowStart = 0;

		int row;
		int left;
		int right;
		int half;
		int i;
		for (row = 0; row < height; rowStart += width) {
			left = rowStart;
			right = rowStart + width - 1;
			half = width >>> 1;

			for (i = 0; i < half; --right) {
				int tmp = data[left];
				data[left] = data[right];
				data[right] = tmp;
				++i;
				++left;
			}

			++row;
		}

	}

	/**
	 * Swaps height/2 pairs per column from the top and bottom rows inward, stepping by width.
	 */
	public static void flipColumnsInts(int[] data, int width, int height) {
		int column = 0;

		int top;
		int bottom;
		for (column = 0; column < width; ++column) {
			top = column;
			bottom = column + width * (height - 1);
			int half = height >>> 1;

			for (int i = 0; i < half; bottom -= width) {
				int tmp = data[top];
				data[top] = data[bottom];
				data[bottom] = tmp;
				++i;
				top += width;
			}
		}

	}

	/**
	 * Byte counterpart of flipInts with the same transform codes.
	 */
	public static void flipBytes(byte[] data, int width, int height, int transform) {
		if (transform == 3) {
			reverseBytes(data, width, height);
		} else {
			if ((transform & 2) != 0) {
				flipRowsBytes(data, width, height);
			}

			if ((transform & 1) != 0) {
				flipColumnsBytes(data, width, height);
			}

		}
	}

	public static void reverseBytes(byte[] data, int width, int height) {
		int low = 0;

		int high;
		for (high = data.length - 1; low < high; --high) {
			byte tmp = data[low];
			data[low] = data[high];
			data[high] = tmp;
			++low;
		}

	}

	public static void flipRowsBytes(byte[] data, int width, int height) {
		int rowStart = 0;

		int row;
		int left;
		int right;
		int half;
		int i;
		for (row = 0; row < height; rowStart += width) {
			left = rowStart;
			right = rowStart + width - 1;
			half = width >>> 1;

			for (i = 0; i < half; --right) {
				byte tmp = data[left];
				data[left] = data[right];
				data[right] = tmp;
				++i;
				++left;
			}

			++row;
		}

	}

	public static void flipColumnsBytes(byte[] data, int width, int height) {
		int column = 0;

		int top;
		int bottom;
		for (column = 0; column < width; ++column) {
			top = column;
			bottom = column + width * (height - 1);
			int half = height >>> 1;

			for (int i = 0; i < half; bottom -= width) {
				byte tmp = data[top];
				data[top] = data[bottom];
				data[bottom] = tmp;
				++i;
				top += width;
			}
		}

	}

	public void paintAt(Graphics g, int x, int y, int transform) {
		// Uses the same anchor mirroring as getX and getY so the flipped region lines up with the
		// drawing point; 20 is Graphics.TOP | Graphics.LEFT.
		x += (transform & 2) == 0 ? this.anchorX : -(this.anchorX + this.width);
		y += (transform & 1) == 0 ? this.anchorY : -(this.anchorY + this.height);
		// Zero-size frames draw nothing.
		if ((this.width > 0) && (this.height > 0)) {
			g.drawRegion(this.image, srcX, srcY, width, height, transform, x, y, 20);
		}
	}

	public static void loadImages(SpriteFrame[] frames, int imageId, byte[] imageData, DataInputStream stream) {
		// Every frame shares the one loaded image and keeps its own srcX and srcY within it.
		Image image = Resources.loadImage(imageId, imageData);

		for (int i = 0; i < frames.length; ++i) {
			frames[i].image = image;
		}

	}

	/**
	 * values holds ten shorts: anchorX, anchorY, srcX, srcY, width, height, extraA, extraB, the
	 * packed frame index and flag, then extraC.
	 */
	public void loadFields(short[] values) {
		this.anchorX = values[0];
		this.anchorY = values[1];
		this.srcX = values[2];
		this.srcY = values[3];
		this.width = values[4];
		this.height = values[5];
		this.extraA = values[6];
		this.extraB = values[7];
		// the low 15 bits hold the frame index, the top bit a flag
		this.frameIndex = (short) (values[8] & 32767);
		this.extraC = values[9];
		// The short is sign-extended before the shift, so the byte cast gives -1 when the top bit
		// is set and 0 otherwise.
		this.extraFlag = (byte) (values[8] >>> 15);
	}

	public SpriteFrame copyAt(int state) {
		// newCopy builds an AlphaSprite from this frame, and setState then receives the state.
		SpriteFrame copy = this.newCopy();
		copy.setState(state);
		return copy;
	}

	public SpriteFrame newCopy() {
		Resources.touch();
		return new AlphaSprite(this);
	}

	public void setState(int state) {
	}

	/**
	 * A plain frame reports full opacity.
	 */
	public int getMaxAlpha() {
		return 255;
	}
}
