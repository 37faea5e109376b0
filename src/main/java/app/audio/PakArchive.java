/*
 * Loads a manifest of packed resources and serves their bytes by name from one archive resource.
 * The constructor reads UTF strings until end of stream and splits each into a name and an offset
 * and size pair. It then opens the archive through a ResourceReader. readEntry and sizeOf look
 * names up linearly, and readEntry seeks to and reads the stored range.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

public final class PakArchive {
	private int[] ranges;
	private String[] names;
	private ResourceReader archive;

	public PakArchive() {
		InputStream manifest = this.getClass().getResourceAsStream("/pak0.mf");
		DataInputStream stream = new DataInputStream(manifest);
		Vector lines = new Vector();

		try {
			try {
				// Reading stops at end of stream; any other error is printed and the lines read so
				// far are kept.
				while (true) {
					lines.addElement(stream.readUTF());
				}
			} catch (EOFException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.names = new String[lines.size()];
		// Offsets sit at 2i and sizes at 2i + 1.
		this.ranges = new int[this.names.length * 2];

		// each manifest line is "name;offset;size"
		for (int i = 0; i < lines.size(); ++i) {
			String line = (String) lines.elementAt(i);
			int first = line.indexOf(59);
			int last = line.lastIndexOf(59);
			// Names get a leading "/", so lookups must pass the same absolute form.
			this.names[i] = new StringBuffer().append("/").append(line.substring(0, first)).toString();
			this.ranges[i * 2] = Integer.parseInt(line.substring(first + 1, last));
			this.ranges[i * 2 + 1] = Integer.parseInt(line.substring(last + 1, line.length()));
		}

		this.archive = new ResourceReader("/pak0.pak");
	}

	/**
	 * Returns null for an unknown name or a failed read. Reads made at increasing offsets avoid
	 * reopening the archive.
	 */
	public final byte[] readEntry(String name) {
		int index = this.findEntry(name);
		if (index == -1)
			return null;
		else {
			byte[] resource = new byte[this.ranges[index * 2 + 1]];

			try {
				this.archive.skipTo(this.ranges[index * 2]);
				this.archive.readBytes(resource);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return resource;
		}
	}

	public final int sizeOf(String name) {
		int index = this.findEntry(name);
		return index == -1 ? -1 : this.ranges[index * 2 + 1];
	}

	private int findEntry(String name) {
		for (int i = 0; i < this.names.length; ++i) {
			if (this.names[i].equals(name)) {
				return i;
			}
		}

		return -1;
	}
}
