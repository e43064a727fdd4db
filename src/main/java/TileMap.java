import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene map: 16 px tiles, a graphic layer and the collision codes.
 * tiles holds the codes Tank reads: 0 solid, 1..4 a wall along the top/left/bottom/right edge,
 * 5..8 corner walls, 9..26 event tiles, -1 free.
 * The tiles around the camera are drawn into an off-screen buffer, redrawn whenever the camera
 * enters another tile.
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
	Image tileImage;
	int tileCols;
	int tilesetId = -1;
	// Graphic layer: index of each cell's picture in tileImage, 255 none.
	byte[] cells;
	private int viewX, viewY;
	// Map cell drawn at the buffer's top-left corner.
	private int originCol, originRow;

	private TileMap() {
	}

	public static TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}

	// The view rounded up to whole tiles, plus one tile for the scroll within a tile.
	public void createBuffer() {
		bufferWidth = ((viewWidth + 15) >> 4 << 4) + 16;
		bufferHeight = ((viewHeight + 15) >> 4 << 4) + 16;
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		originCol = -1;
	}

	public void fillBuffer(int viewX, int viewY) {
		originCol = viewX >> 4;
		originRow = viewY >> 4;
		for (int r = 0; r < bufferHeight >> 4; r++) {
			for (int c = 0; c < bufferWidth >> 4; c++) {
				int col = originCol + c;
				int row = originRow + r;
				int id = col < width && row < height ? cells[row * width + col] & 0xFF : 255;
				if (id == 255) {
					Painter.fillRect(bufferGraphics, 0, c << 4, r << 4, 16, 16);
				} else {
					bufferGraphics.drawRegion(tileImage, id % tileCols << 4, id / tileCols << 4, 16, 16, 0, c << 4, r << 4,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public void setView(int x, int y) {
		viewX = x;
		viewY = y;
		if (x >> 4 != originCol || y >> 4 != originRow) {
			fillBuffer(x, y);
		}
	}

	// Draws the buffer at the camera, clipped to the map so a small map leaves the backdrop round it.
	public void draw(Graphics g, int offX, int offY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(offX, offY, Math.min(viewWidth, mapWidth), Math.min(viewHeight, mapHeight));
		g.drawImage(bufferImage, offX + (originCol << 4) - viewX, offY + (originRow << 4) - viewY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
