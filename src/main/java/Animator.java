/*
 * Plays one animation sequence of a SpriteModel: setSequence unpacks the sequence's frame count,
 * data offset and loop count, advance walks frame durations forward and moves the position by each
 * frame's offset change, and paint draws the frame picked last. Offsets carry over each loop wrap
 * so motion accumulates, and a per-frame priority decides which passed frame is shown until the
 * next paint resets it. setData must come before any call that reads the model.
 */
import javax.microedition.lcdui.Graphics;

public class Animator extends Drawable {

	private SpriteModel data;
	public byte mode;
	private PartRef sprite;
	private short sequence;
	private char frameCount;
	private char dataOffset;
	/**
	 * Time already spent in the current frame, in the same units as the durations in tags.
	 */
	private char frameElapsed;
	private short frameIndex;
	/**
	 * The frame that gets painted, which may lag frameIndex when lower-priority frames are stepped
	 * over.
	 */
	private short lastFrame;
	private short offsetX;
	private short offsetY;
	private byte loopCount;
	private byte priority;
	public byte flags;
	public short posX, posY;
	public short prevPosX, prevPosY;

	/**
	 * getSequence returns -1 until setSequence is called.
	 */
	public Animator() {
		this.sequence = -1;
		this.mode = -1;
	}

	public int applyFrame(int transform, Area[] areas, int count) {
		int res = 0;
		// With no frames nothing is collected and 0 is returned.
		if (frameCount > 0) {
			res = data.collectPieces(getFrame(), transform, areas, count);
		}
		return res;
	}

	public int applyCurrent(Area[] areas, int count) {
		return applyFrame(flags, areas, count);
	}

	public void setSequence(int seq) {
		sequence = (short) seq;
		// Clearing the cached part makes getSprite look it up again for the new sequence.
		sprite = null;
		// Bits 0-9 hold the frame count, bits 10-15 a signed loop count and bits 16-31 the start
		// of the frames in partData and partTypes; a loop field of all ones gives -1, which
		// advance never decrements, so the sequence loops forever.
		int packed = data.frameRanges[seq];
		frameCount = (char) (packed & 1023);
		dataOffset = (char) (packed >>> 16);
		loopCount = (byte) (packed << 16 >> 26);
		// Zeroing the offsets after setFrame(0) makes the next advance move the position by frame
		// 0's own offset.
		setFrame(0);
		offsetX = 0;
		offsetY = 0;
	}

	public int getSequence() {
		return sequence;
	}

	public int getElapsed() {
		// Sums the durations of the frames before frameIndex plus the time spent in the current
		// one.
		int elapsed = frameElapsed;
		if (frameCount > 0) {
			int index = frameIndex;

			while (--index >= 0) {
				elapsed += data.tags[data.partTypes[dataOffset + index] & 0x3f];
			}
		}

		return elapsed;
	}

	public void setFrame(int k) {
		// Each partData entry packs the image frame in bits 22-31, a signed 10-bit x offset in
		// bits 12-21, a signed 10-bit y offset in bits 2-11 and an interpolation flag in bits 0-1;
		// partTypes holds a tags index for the duration in bits 0-5 and a priority in bits 6-7.
		int packed = data.partData[dataOffset + k];
		int x = packed << 10 >> 22;
		int y = packed << 20 >> 22;
		frameElapsed = 0;
		// Only the stored offset jumps to frame k's; the position is not moved here.
		offsetX = (short) x;
		offsetY = (short) y;
		frameIndex = (short) k;
		lastFrame = frameIndex;
		priority = (byte) (data.partTypes[dataOffset + lastFrame] >> 6 & 3);
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public boolean advance(int elapsed) {
		// A loop count of zero means playback has ended, so only the previous position is
		// refreshed and getDeltaX reports 0.
		if (loopCount == 0) {
			prevPosX = posX;
			prevPosY = posY;
			return false;
		} else if (frameCount == 0) {
			return false;
		} else {
			int remaining = elapsed + frameElapsed;
			short shownFrame = frameIndex;
			char duration;
			while (remaining >= (duration = data
					.tags[data.partTypes[dataOffset + frameIndex] & 0x3f])) {
				remaining -= duration;
				if (++frameIndex == frameCount) {
					// A finite loop count is spent on each wrap; when it runs out playback holds
					// the last frame with remaining equal to its duration.
					if (loopCount > 0 && --loopCount == 0) {
						--frameIndex;
						remaining = duration;
						break;
					}

					// Rebasing the offsets to the new loop lets motion continue instead of jumping
					// back: a last offset of 20 drops to 0, and a frame 0 offset of 4 then yields
					// a delta of 4.
					frameIndex = 0;
					int lastData = data.partData[dataOffset + (frameCount - 1)];
					offsetX -= lastData << 10 >> 22;
					offsetY -= lastData << 20 >> 22;
				}

				// A frame whose priority is below the highest passed since the last paint is
				// stepped over but not shown; a priority-3 frame ends the catch-up in this call so
				// it is not skipped.
				int framePriority = data.partTypes[dataOffset + frameIndex] >> 6 & 3;
				if (priority > framePriority) {
					continue;
				}

				priority = (byte) framePriority;
				shownFrame = frameIndex;
				if (framePriority == 3) {
					break;
				}
			}

			int frameData = data.partData[dataOffset + frameIndex];
			int x = frameData << 10 >> 22;
			int y = frameData << 20 >> 22;
			// interpolate the offset towards the next frame
			if ((frameData & 3) > 0 && loopCount != 0
					&& (frameIndex + 1 != frameCount || loopCount != 1)) {
				// Interpolation is skipped once playback ends and on the last frame of the final
				// loop; from the last frame the target is frame 0 of the next loop added on top of
				// this frame's offset.
				int baseY;
				int baseX;
				int nextFrame;
				if (frameIndex + 1 == frameCount) {
					baseY = y;
					baseX = x;
					nextFrame = 0;
				} else {
					baseY = 0;
					baseX = 0;
					nextFrame = frameIndex + 1;
				}

				int nextData = data.partData[dataOffset + nextFrame];
				int targetX = baseX + (nextData << 10 >> 22);
				int targetY = baseY + (nextData << 20 >> 22);
				// progress is remaining/duration in 12-bit fixed point: x 0, target 8 and
				// remaining 5 of 10 give 2048, moving x to 4.
				int progress = (remaining << 12) / duration;
				x += (targetX - x) * progress >> 12;
				y += (targetY - y) * progress >> 12;
			}

			// The offset change since the last call, applied to the position through the flags
			// transform.
			int dx = x - offsetX;
			int dy = y - offsetY;
			frameElapsed = (char) remaining;
			offsetX = (short) x;
			offsetY = (short) y;
			lastFrame = (short) shownFrame;
			prevPosX = posX;
			prevPosY = posY;
			// Bit 2 negates the x motion, bit 1 the y motion, and bit 4 swaps the axes so dy moves
			// posX and dx moves posY.
			if (flags == 0) {
				posX += dx;
				posY += dy;
			} else if ((flags & 4) == 0) {
				posX += (flags & 2) == 0 ? dx : -dx;
				posY += (flags & 1) == 0 ? dy : -dy;
			} else {
				posX += (flags & 1) == 0 ? dy : -dy;
				posY += (flags & 2) == 0 ? dx : -dx;
			}

			// True while the sequence is still playing.
			return loopCount != 0;
		}
	}

	public void paint(Graphics g) {
		if (data != null && frameCount != 0) {
			int frame = data.partData[dataOffset + lastFrame] >>> 22;
			data.paintFrame(g, frame, posX, posY, flags);
			// Resetting priority lets any frame be picked by the next advance.
			priority = 0;
		}

	}

	public void paintAt(Graphics g, int dx, int dy, int transform) {
		// The shift and transform apply only to this draw; subtracting and XOR-ing with the same
		// values afterwards restores the state.
		posX = (short) (posX + dx);
		posY = (short) (posY + dy);
		flags = (byte) (flags ^ transform);
		paint(g);
		posX = (short) (posX - dx);
		posY = (short) (posY - dy);
		flags = (byte) (flags ^ transform);
	}

	public PartRef getSprite() {
		if (sprite == null) {
			sprite = data.getMirroredPart(sequence);
		}

		return sprite;
	}

	public int getX(int transform) {
		return getSprite().getX(transform);
	}

	public int getY(int transform) {
		return getSprite().getY(transform);
	}

	public int getWidth(int transform) {
		return getSprite().getWidth(transform);
	}

	public int getHeight(int transform) {
		return getSprite().getHeight(transform);
	}

	/**
	 * Movement made by the last advance call.
	 */
	public int getDeltaX() {
		return posX - prevPosX;
	}

	public int getDeltaY() {
		return posY - prevPosY;
	}

	public int getFrame() {
		return data.partData[dataOffset + lastFrame] >>> 22;
	}

	public void setPosX(int x) {
		posX = (short) x;
	}

	public void setPosY(int y) {
		posY = (short) y;
	}

	public void setFlags(int flags) {
		this.flags = (byte) flags;
	}

	public void setData(SpriteModel data) {
		this.data = data;
	}
}
