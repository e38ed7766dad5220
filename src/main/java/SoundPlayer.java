/*
 * Plays one sound at a time from a fixed number of slots. Each slot holds a Player built from a
 * resource, along with its loop count and priority. Callers load slots and then queue a slot
 * index. queue only records a pending index; run then stops the current sound and starts the
 * pending one. A separate player built from fixed tone data can be started on its own, and
 * shutdown closes all players once.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable, Menu {

	private Player currentPlayer;
	private Player[] players;
	private Player silentPlayer;
	private int pendingIndex;
	private int currentIndex;
	private int size;
	private int[] loopCounts;
	private int[] priorities;
	private int[] resources;
	private int volume;
	private BaseCanvas host;
	/**
	 * Set once by shutdown; after it loadPlayer does nothing and isEnabled and isPlaying report
	 * false.
	 */
	private volatile boolean closed;

	public synchronized void shutdown() {
		if (!closed) {
			closed = true;
			unload(-1);
			if (silentPlayer != null) {
				silentPlayer.close();
			}
		}
	}

	public boolean isEnabled() {
		host.enableAll(false);
		// While the host is paused, the saved flag stands in for the live one.
		if (closed || !(host.paused ? host.savedEnabled : host.enabled)) {
			return false;
		}
		return true;
	}

	public void setEnabled(boolean enabled) {
		if (this.isEnabled() != enabled) {
			// When paused, only the saved flag changes; otherwise the current sound is stopped
			// before the live flag is set.
			if (host.paused) {
				host.savedEnabled = enabled;
			} else {
				stopCurrent(-1);
				if (host.paused) {
					host.savedEnabled = enabled;
				} else {
					host.enabled = enabled;
				}
				host.enableAll(true);
			}
		}
	}

	private static byte[] toneData;

	// builds a minimal single-track MIDI file
	private static byte[] createToneData() {
		if (toneData == null) {
			byte[] b = new byte[0x25];
			b[0] = 0x4d;
			b[1] = 0x54;
			b[2] = 0x68;
			b[3] = 0x64;
			b[7] = 0x06;
			b[11] = 0x01;
			b[12] = 0x01;
			b[13] = 0x28;
			b[14] = 0x4d;
			b[15] = 0x54;
			b[16] = 0x72;
			b[17] = 0x6b;
			b[21] = 0x0f;
			b[23] = (byte) 0xc0;
			b[26] = (byte) 0x90;
			b[27] = 0x14;
			b[28] = 0x01;
			b[29] = (byte) 0x8f;
			b[30] = 0x50;
			b[31] = 0x14;
			b[34] = (byte) 0xff;
			b[35] = 0x2f;
			toneData = b;
		}
		return toneData;
	}

	private static byte[] getToneData() {
		return createToneData();
	}

	private static byte defaultType() {
		return 0;
	}

	public String getMimeType(byte type) {
		// Any code other than 1, 2, 3 or 8, including the 0 from defaultType, maps to MIDI.
		return (type == 0x01) ? "audio/x-wav" : (type == 0x02) ? "audio/mpeg"
			: (type == 0x03) ? "audio/amr" : (type == 0x08) ? "audio/x-tone-seq"
					: "audio/midi";
	}

	private static void pauseBriefly(long sleepTime) {
		BaseCanvas.pause((int) sleepTime);
	}

	private static Player createPlayer(byte[] bytes, int offset, int length,
			String mime) throws MediaException, IOException {
		return Manager.createPlayer(
				new ByteArrayInputStream(bytes), mime);
	}

	public synchronized void run() {
		// Requires the live host flag as well, not only the saved one used while paused.
		if (isEnabled() && host.enabled) {
			int pendingIndex = this.pendingIndex;
			if (pendingIndex >= 0) {
				if (currentIndex >= 0) {
					stopCurrent(0);
				}
				// Cleared before starting, so a failure below drops the request instead of
				// retrying it on the next run.
				this.pendingIndex = -1;
				// the host closes a player whose sound has played to its end
				if (players[pendingIndex].getState() == Player.CLOSED) {
					loadPlayer(pendingIndex, resources[pendingIndex],
							loopCounts[pendingIndex], priorities[pendingIndex]);
				}
				Player player = players[pendingIndex];
				// A failed prefetch or start returns with no current sound recorded; errors
				// setting media time or loop count are tolerated.
				try {
					player.prefetch();
				} catch (Throwable t1) {
					/* ignore error */
					return;
				}
				try {
					player.setMediaTime(0);
				} catch (Throwable t) {
					/* keep playing */
				}
				try {
					player.setLoopCount(loopCounts[pendingIndex]);
				} catch (Throwable t) {
					/* keep playing */
				}
				VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
				if (volumeControl != null) volumeControl.setLevel(volume);
				try {
					player.start();
				} catch (Throwable t) {
					return;
				}
				currentIndex = pendingIndex;
				currentPlayer = player;
			}
		}
	}

	public synchronized void loadPlayer(int index, int res, int loop,
			int priority) {
		if (!closed) {
			if (players[index] != null) {
				unload(index);
			}
			// Stored before loading so run can rebuild the player from the same resource once it
			// is closed.
			loopCounts[index] = loop;
			priorities[index] = priority;
			resources[index] = res;
			// On any error the slot is left null or holds a player that did not finish loading.
			try {
				byte[] data = Resources.getBytes(res);
				players[index] = createPlayer(data, 0, data.length,
						getMimeType(Resources.getFlag(res)));
				players[index].realize();
				players[index].prefetch();
			} catch (Throwable t) {
				/* ignore errors loading */
			}
		}
	}

	public synchronized void unload(int index) {
		if (index == -1) {
			for (int i = 0; i < size; i++) {
				unload(i);
			}
		} else {
			// Stopping also clears the pending index, so run cannot pick up the slot being closed.
			if ((currentIndex == index) || (pendingIndex == index)) {
				stopCurrent(0);
			}
			if (players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		}
	}

	public synchronized void queue(int xLeft, int index) {
		if (isEnabled() && players[index] != null) {
			// A request replaces the pending one only at equal or higher priority, and interrupts
			// a started sound on the same rule. With a priority 5 sound playing, priority 3 is
			// ignored and priority 5 wins the tie.
			if ((pendingIndex < 0)
					|| (priorities[pendingIndex] <= priorities[index])) {
				int oldIndex = currentIndex;
				Player player = currentPlayer;
				if ((player == null)
						|| (player.getState() != Player.STARTED)
						|| (priorities[oldIndex] <= priorities[index])) {
					pendingIndex = index;
				}
			}
		}
	}

	public synchronized void stopCurrent(int index) {
		Player player = currentPlayer;
		if (player != null) {
			try {
				// Only a started player is stopped, followed by a short pause; the pending and
				// current indices are cleared either way.
				if (player.getState() == Player.STARTED) {
					player.stop();
					pauseBriefly(25);
				}
			} catch (Throwable t) {
				/* ignore errors stopping */
			}
			currentPlayer = null;
		}
		pendingIndex = -1;
		currentIndex = -1;
	}

	public synchronized boolean isPlaying(int index) {
		if (index == -1) {
			for (int i = 0; i < size; i++) {
				if (isPlaying(i)) {
					return true;
				}
			}
			return false;
		}
		if (!closed) {
			Player player = players[index];
			if (player != null && player.getState() == Player.STARTED) return true;
		}
		return false;
	}

	public synchronized boolean startSilentPlayer() {
		boolean started = false;
		if (silentPlayer == null) {
			// The silent player is null only if the constructor failed to build it; this then
			// reports success without doing anything.
			started = true;
		} else {
			try {
				// A closed silent player is rebuilt from the tone data before starting, and the
				// result is whether it actually reached STARTED.
				if (silentPlayer.getState() == Player.CLOSED) {
					byte[] data = getToneData();
					silentPlayer = createPlayer(data, 0, data.length,
							getMimeType(defaultType()));
				}
				silentPlayer.start();
				started = (silentPlayer.getState() == Player.STARTED);
			} catch (Throwable t) {
				/* ignore error */
			}
		}
		return started;
	}

	public SoundPlayer(BaseCanvas host, int maxSounds) {
		this.host = host;
		pendingIndex = -1;
		currentIndex = -1;
		size = maxSounds;
		loopCounts = new int[maxSounds];
		priorities = new int[maxSounds];
		resources = new int[maxSounds];
		players = new Player[maxSounds];
		volume = 100;
		try {
			byte[] data = getToneData();
			silentPlayer = createPlayer(data, 0, data.length,
					getMimeType(defaultType()));
			silentPlayer.realize();
			silentPlayer.prefetch();
		} catch (Throwable t) {
			/* ignore errors creating silent player */
		}
		host.soundPlayer = this;
	}
}
