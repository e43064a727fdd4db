import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	/**
	 * Loads the image resource path + ".png"; null when it cannot be read.
	 */
	public static Image load(String path) {
		try {
			return Image.createImage(path + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The unsigned 16-bit number stored high byte first in hi and lo.
	 */
	public static int toInt(byte hi, byte lo) {
		return (hi & 0xFF) << 8 | lo & 0xFF;
	}
}
