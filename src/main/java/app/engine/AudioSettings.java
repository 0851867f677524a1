package app.engine;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client's settings: brightness, the volumes, the remembered username and the display
 * choices. They live in the preference file of the cache folder: load reads them at start and
 * Animation.saveState writes readAll's bytes back after every change.
 */
public final class AudioSettings {
	/** The settings of the running client. */
	public static AudioSettings settings = new AudioSettings();

	/** The preference file's format version that readAll writes. */
	public static final int VERSION = 1;

	/** Brightness of the palette, 0.5 (brightest) to 1.0. */
	public double brightness = 0.8D;

	/** Music volume, 0 to 255. */
	public int level = 255;

	/** Sound effect volume, 0 to 127. */
	public int volume = 127;

	/** Area sound volume, 0 to 127. */
	public int areaVolume = 127;

	/** Display mode asked for by the scripts, 1 or 2. */
	public int displayMode = 1;

	public boolean removeRoofs;

	public boolean muted;

	public boolean enabled;

	public boolean inverted;

	public boolean displayFps;

	/** The username to fill in on the login screen, or null. */
	public String rememberedUsername;

	/** Text typed into the settings' input, not saved. */
	public String text = "";

	/** Keys (Integer) remembered for this device, with a long value each. */
	public final LinkedHashMap map = new LinkedHashMap();

	public AudioSettings() {
	}

	/**
	 * Reads settings that readAll wrote. Fields of a newer format than this one knows are left
	 * at their defaults.
	 */
	public AudioSettings(Reader buffer) {
		int version = buffer.readUnsignedByte();
		if (version < 1 || version > VERSION) {
			return;
		}

		this.brightness = (double) buffer.readUnsignedShort() / 1000.0D;
		this.level = buffer.readUnsignedByte();
		this.volume = buffer.readUnsignedByte();
		this.areaVolume = buffer.readUnsignedByte();
		this.displayMode = buffer.readUnsignedByte();
		int flags = buffer.readUnsignedByte();
		this.removeRoofs = (flags & 1) != 0;
		this.muted = (flags & 2) != 0;
		this.enabled = (flags & 4) != 0;
		this.inverted = (flags & 8) != 0;
		this.displayFps = (flags & 16) != 0;
		if (buffer.readUnsignedByte() == 1) {
			this.rememberedUsername = buffer.readCString();
		}

		int count = buffer.readUnsignedByte();
		for (int i = 0; i < count; ++i) {
			int key = buffer.readInt();
			long value = buffer.readLong();
			this.map.put(Integer.valueOf(key), Long.valueOf(value));
		}
	}

	/**
	 * The settings as the preference file holds them; the bytes run up to the buffer's position.
	 * Only the first 255 entries of map with Integer keys and Long values are kept.
	 */
	public Reader readAll() {
		String username = this.rememberedUsername;
		Reader buffer = new Reader(12 + (username != null ? username.length() + 1 : 0) + 12 * Math.min(this.map.size(), 255));
		buffer.writeByte(VERSION);
		buffer.writeShort((int) Math.round(this.brightness * 1000.0D));
		buffer.writeByte(this.level);
		buffer.writeByte(this.volume);
		buffer.writeByte(this.areaVolume);
		buffer.writeByte(this.displayMode);
		buffer.writeByte((this.removeRoofs ? 1 : 0) | (this.muted ? 2 : 0) | (this.enabled ? 4 : 0) | (this.inverted ? 8 : 0)
				| (this.displayFps ? 16 : 0));
		if (username != null) {
			buffer.writeByte(1);
			buffer.writeCString(username);
		} else {
			buffer.writeByte(0);
		}

		int countPosition = buffer.position;
		buffer.writeByte(0);
		int count = 0;
		for (Iterator it = this.map.entrySet().iterator(); it.hasNext() && count < 255;) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey() instanceof Integer && entry.getValue() instanceof Long) {
				buffer.writeInt(((Integer) entry.getKey()).intValue());
				buffer.writeLong(((Long) entry.getValue()).longValue());
				++count;
			}
		}

		buffer.data[countPosition] = (byte) count;
		return buffer;
	}

	/**
	 * Reads the preference file into settings; a missing, empty or unreadable file leaves the
	 * defaults.
	 */
	public static void load() {
		CappedFile file = null;
		AudioSettings loaded = null;

		try {
			file = FloatCurve.openPreferenceFile("", RenderCache.renderer.label, false);
			int length = (int) file.file.length();
			if (length > 0) {
				byte[] data = new byte[length];
				for (int offset = 0; offset < length;) {
					int read = file.read(data, offset, length - offset);
					if (read == -1) {
						throw new java.io.EOFException();
					}

					offset += read;
				}

				loaded = new AudioSettings(new Reader(data));
			}
		} catch (Exception e) {
			loaded = null;
		}

		if (file != null) {
			try {
				file.close(false);
			} catch (Exception e) {
			}
		}

		settings = loaded != null ? loaded : new AudioSettings();
	}
}
