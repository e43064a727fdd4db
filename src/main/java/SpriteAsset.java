import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads sprites: the picture path + ".png" and the animation data path + ".spr". In the data
 * every byte list is a u16 length and its bytes, every list of lists a u16 count and its lists:
 * collision boxes (byte[][]), frame definitions (byte[][][]), animations (byte[][]).
 */
public final class SpriteAsset {
	private static final Hashtable cache = new Hashtable();

	public static Sprite load(String path) {
		InputStream stream = Midlet.instance.getClass().getResourceAsStream(path + ".spr");
		if (stream == null) {
			throw new RuntimeException("missing sprite " + path);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			byte[][] boxes = readRows(in);
			byte[][][] frameDefinitions = new byte[in.readUnsignedShort()][][];
			for (int i = 0; i < frameDefinitions.length; i++) {
				frameDefinitions[i] = readRows(in);
			}
			byte[][] animations = readRows(in);
			in.close();
			return new Sprite(ImageLoader.load(path), boxes, frameDefinitions, animations);
		} catch (IOException e) {
			throw new RuntimeException("bad sprite " + path);
		}
	}

	// Loads each path once and hands out a copy of it on every call.
	public static Sprite loadCached(String path) {
		Sprite template = (Sprite) cache.get(path);
		if (template == null) {
			template = load(path);
			cache.put(path, template);
		}
		return Sprite.copy(template);
	}

	private static byte[][] readRows(DataInputStream in) throws IOException {
		byte[][] rows = new byte[in.readUnsignedShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new byte[in.readUnsignedShort()];
			in.readFully(rows[i]);
		}
		return rows;
	}
}
