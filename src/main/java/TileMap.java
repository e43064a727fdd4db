import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene map: 16 px tiles, a graphic layer and the collision codes.
 */
public final class TileMap {
	private static TileMap instance;
	public int width, height;
	public byte[] tiles = new byte[0];
	public int mapWidth, mapHeight;
	public int viewWidth = 240, viewHeight = 300;
	public Image bufferImage;
	public Graphics bufferGraphics;
	public int bufferWidth, bufferHeight;

	private TileMap() {
	}

	public static TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}

	public void createBuffer() {
	}

	public void fillBuffer(int viewX, int viewY) {
	}

	public void setView(int x, int y) {
	}

	public void draw(Graphics g, int offX, int offY) {
	}
}
