/*
 * Draws a sprite frame from its own ARGB copy of the image pixels, applying a global opacity and a
 * transform in place. Each draw first brings the array up to the requested transform and alpha,
 * and records what it applied so repeated draws skip that work. Alpha 0 hides the sprite and -1
 * (255) is fully opaque.
 */
import javax.microedition.lcdui.Graphics;

public class AlphaSprite extends SpriteFrame {
	private int[] pixels;
	private byte[] alphaChannel;
	private byte appliedTransform;
	private byte alpha = -1;
	/**
	 * Alpha currently baked into pixels; 0 means the pixels are still exactly as read from the
	 * image.
	 */
	private byte appliedAlpha;

	public AlphaSprite(SpriteFrame copy) {
		copy.copyTo(this);
		copyFrom(copy);
	}

	private AlphaSprite() {
	}

	private void copyFrom(SpriteFrame copy) {
		Resources.touch();
		pixels = new int[width * height];
		BaseCanvas.readImageAlpha(copy.image, pixels, 0, width, copy.srcX, copy.srcY, width, height);
	}

	private void applyAlpha() {
		if (alpha == 0) {
			return;
		}
		if (appliedAlpha == 0) {
			// Pixels as read already draw at full opacity, so alpha 255 needs no pass;
			// appliedAlpha stays 0 and this check repeats on each draw.
			if ((alpha & 0xff) == 255) {
				return;
			}
			prepareAlpha();
			appliedAlpha = -1;
		}
		if (alphaChannel != null) {
			// Scales each stored alpha by (alpha+1)/256: a source alpha of 255 at alpha 127 gives
			// 255*128>>8 = 127 in the top byte.
			int shift = ((alpha & 0xff) + 1) << 16;
			for (int i = pixels.length - 1; i >= 0; i--) {
				pixels[i] = (((alphaChannel[i] & 0xff) * shift) & 0xff000000)
					| (pixels[i] & 0xffffff);
			}
		} else {
			// toggle the alpha byte from the applied value to the requested one
			int value = alpha ^ appliedAlpha;
			// Opaque pixels carry appliedAlpha in their top byte, so XOR with the difference turns
			// it into alpha; going from 0xff to 0x80 XORs with 0x7f.
			int mask = value << 24;
			for (int i = pixels.length - 1; i >= 0; i--) {
				if (pixels[i] != 0xff00ff) {
					pixels[i] ^= mask;
				}
			}
		}
		appliedAlpha = alpha;
	}

	private void prepareAlpha() {
		// see if we need to build an alpha channel array
		boolean alphaExists = false;
		for (int i = pixels.length - 1; i >= 0; i--) {
			int value = pixels[i] >>> 24;
			if (value != 0 && value != 255) {
				alphaExists = true;
				break;
			}
		}
		if (alphaExists) {
			alphaChannel = new byte[pixels.length];
			for (int i = pixels.length - 1; i >= 0; i--) {
				alphaChannel[i] = (byte) (pixels[i] >>> 24);
			}
		} else {
			for (int i = pixels.length - 1; i >= 0; i--) {
				int pixel = pixels[i];
				if ((pixel & 0xff000000) != 0) {
					pixels[i] = (pixel & 0xffffff) | 0xff000000;
				} else {
					// transparent pixels get the color key
					pixels[i] = 0xff00ff;
				}
			}
		}
	}

	public void paintAt(Graphics g, int x, int y, int transform) {
		if (alpha != 0) {
			drawFrame(g, x + getX(transform), y + getY(transform), transform);
		}
	}

	private void drawFrame(Graphics g, int x, int y, int transform) {
		if (appliedTransform != transform) {
			setTransform(transform);
		}
		if (alpha != appliedAlpha) {
			applyAlpha();
		}
		BaseCanvas.drawPixels(g, pixels, 0, width, x, y, width, height, true);
	}

	public void setState(int alpha) {
		this.alpha = (byte) alpha;
	}

	public int getMaxAlpha() {
		return alpha & 0xff;
	}

	public SpriteFrame newCopy() {
		return this;
	}

	private void setTransform(int transform) {
		// The XOR of the old and new transform moves the arrays straight from their current
		// orientation, and the alpha channel is flipped the same way to stay index-aligned with
		// pixels.
		SpriteFrame.flipInts(pixels, width, height, appliedTransform ^ transform);
		if (alphaChannel != null) {
			SpriteFrame.flipBytes(alphaChannel, width, height, appliedTransform ^ transform);
		}
		appliedTransform = (byte) transform;
	}
}
