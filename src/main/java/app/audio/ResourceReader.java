package app.audio;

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
		if (offset - position > 0) {
			stream.skip(offset - position);
			position = offset;
		}
	}

	public final void readBytes(byte[] resource) throws IOException {
		stream.read(resource, 0, resource.length);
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
