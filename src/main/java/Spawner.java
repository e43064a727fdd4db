/*
 * Invisible sprite of category 64 that only holds spawn settings read from a byte record; its
 * init, tick and paint do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spawner extends Sprite {
	public Spawner(Image img, byte[][] boxes, byte[][][] frameDefinitions, byte[][] animations) {
		super(img, boxes, frameDefinitions, animations);
		category = 64;
	}

	public final void load(byte[] data) {
		hidden = true;
		// Always hidden; kind is byte 10, and bytes 2 to 9 give four shorts, one per byte pair via
		// ImageLoader.toInt.
		kind = data[10];
		spawnDelay = (short) ImageLoader.toInt(data[2], data[3]);
		spawnInterval = (short) ImageLoader.toInt(data[4], data[5]);
		maxSpawned = (short) ImageLoader.toInt(data[6], data[7]);
		spawnLimit = (short) ImageLoader.toInt(data[8], data[9]);
	}

	public final void init() {
	}

	public final void tick() {
	}

	// Custom paint method to prevent rendering - spawner is invisible in game
	public final void paint(Graphics graphics) {
	}
}
