/*
 * Wraps another stream with a 1024-byte buffer that is refilled only after every buffered byte has
 * been consumed. Reads, skips and drainTo all go through fill, which throws after close and
 * records the end of the stream so later calls return -1 without touching the source.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadAheadInputStream extends InputStream {

	private byte[] buffer;
	private int bufferedCount;
	private int bufferPos;

	private InputStream source;
	private boolean closed;
	private boolean eof;

	private void fill() throws IOException {
		if (closed) {
			throw new IOException("InputStream closed");
		}
		if (eof) {
			return;
		}
		// Loops because the source may return 0 bytes; -1 marks the end and leaves nothing
		// buffered.
		while (bufferedCount == 0) {
			bufferPos = 0;
			int bufferLength = 1024;
			bufferedCount = source.read(buffer, 0, bufferLength);
			if (bufferedCount == -1) {
				bufferedCount = 0;
				eof = true;
				break;
			}
		}
	}

	public int read() throws java.io.IOException {
		fill();
		if (eof) return -1;
		bufferedCount--;
		return buffer[bufferPos++] & 255;
	}

	public int read(byte[] b) throws java.io.IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws java.io.IOException {
		fill();
		if (eof) return -1;
		// Returns at most what is already buffered, so a call may yield fewer than len bytes.
		int length = Math.min(len, bufferedCount);
		System.arraycopy(buffer, bufferPos, b, off, length);
		bufferedCount -= length;
		bufferPos += length;
		return length;
	}

	public long skip(long n) throws java.io.IOException {
		long skipLeft = n;
		int skipped = 0;
		while (skipLeft > 0) {
			fill();
			int count = Math.min((int) skipLeft, bufferedCount);
			bufferedCount -= count;
			bufferPos += count;
			skipLeft -= count;
			// At the end of the stream nothing was buffered, so the loop stops and returns the
			// count skipped so far.
			if (eof) {
				break;
			}
			skipped += count;
		}
		return skipped;
	}

	/**
	 * Counts only buffered bytes, not what the source still holds.
	 */
	public int available() throws java.io.IOException {
		return bufferedCount;
	}

	public void close() throws java.io.IOException {
		closed = true;
		if (source != null) {
			source.close();
			source = null;
		}
		buffer = null;
	}

	public synchronized void mark(int readlimit) {
		// mark(int) is not supported
	}

	public synchronized void reset() {
		// reset() is not supported
	}

	public boolean markSupported() {
		return false;
	}

	/**
	 * Writes whatever is buffered, refilling first if it is empty, and returns that count, or -1
	 * at the end of the stream.
	 */
	public int drainTo(OutputStream out) throws IOException {
		fill();
		if (eof) {
			return -1;
		}
		int count = bufferedCount;
		if (count > 0) {
			out.write(buffer, bufferPos, count);
			bufferedCount = 0;
			bufferPos = 0;
		}
		return count;
	}

	public ReadAheadInputStream(InputStream source) {
		this.source = source;
		buffer = new byte[1024];
	}
}
