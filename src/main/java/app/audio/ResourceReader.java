/*
 * Reads byte ranges from one bundled resource as a forward-only stream, tracking the current
 * offset so skipTo knows how far to skip.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	private InputStream stream;
	private String path;
	private int position;

	public ResourceReader(String pakPath) {
		this.path = pakPath;
		reopen();
	}

	// seeking backwards reopens the resource and skips from the start
	public final void skipTo(int offset) throws IOException {
		if (offset < position)
			reopen();
		while (offset - position > 0) {
			long skipped = stream.skip(offset - position);
			// skip may return 0 before the end, so one byte is read to force progress; end of
			// stream raises EOFException.
			if (skipped == 0 && stream.read() == -1)
				throw new EOFException();
			position += Math.max(skipped, 1);
		}
	}

	public final void readBytes(byte[] resource) throws IOException {
		new DataInputStream(stream).readFully(resource);
		// Keeps position in step with the stream so the next skipTo measures from here.
		position += resource.length;
	}

	private void reopen() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		stream = getClass().getResourceAsStream(path);
		position = 0;
	}
}
