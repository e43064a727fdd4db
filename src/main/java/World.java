import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The loaded scene: its actors, number and start position.
 * Scene file "/m/<id>": u8 tileset, u8 music (255 keeps the playing one), u16 width, u16 height
 * (tiles), the graphic layer (width * height tile indices, 255 none), the collision layer
 * (width * height codes, see TileMap), u8 actor count, then per actor s16 x, s16 y, u8 category
 * (TileSprite only), u8 length and the record: [0] class (0 TileSprite, 1 Tank, 2 Spawner),
 * [1] sprite id of "/u/a<id>" (255 none), [2..] the class's own data.
 */
public final class World {
	private static World instance;
	public Sprite[] actors = new Sprite[0];
	public static Sprite bubbleSprite;
	public int sceneId;
	public int startX, startY, startDirection;

	private World() {
	}

	public static World getInstance() {
		if (instance == null) {
			instance = new World();
		}
		return instance;
	}

	// Drops the previous scene; sceneId and the start are this load's inputs and stay.
	public void init() {
		actors = null;
		bubbleSprite = null;
		TileMap.getInstance().tiles = null;
		TileMap.getInstance().cells = null;
		System.gc();
	}

	public void loadResources() {
		if (Party.marker == null) {
			Party.marker = SpriteAsset.load("/u/gantan");
		}
	}

	public void loadMap(int sceneId) {
		TileMap map = TileMap.getInstance();
		DataInputStream in = open(sceneId);
		try {
			int tileset = in.readUnsignedByte();
			int music = in.readUnsignedByte();
			map.width = in.readUnsignedShort();
			map.height = in.readUnsignedShort();
			map.mapWidth = map.width << 4;
			map.mapHeight = map.height << 4;
			map.cells = new byte[map.width * map.height];
			in.readFully(map.cells);
			map.tiles = new byte[map.width * map.height];
			in.readFully(map.tiles);
			in.close();
			if (tileset != map.tilesetId) {
				map.tileImage = ImageLoader.load("/m/t" + tileset);
				map.tileCols = map.tileImage.getWidth() >> 4;
				map.tilesetId = tileset;
			}
			if (music != 255 && music != Sound.currentTrack) {
				Sound.play(music);
			}
		} catch (IOException e) {
			throw new RuntimeException("bad scene " + sceneId);
		}
		// Load step 7 draws into the buffer before state 6 would create it.
		if (map.bufferImage == null) {
			map.createBuffer();
		}
	}

	public static void loadActors(int sceneId) {
		for (int i = 0; i < Party.members.length; i++) {
			Party.members[i] = null;
		}
		DataInputStream in = open(sceneId);
		try {
			in.skipBytes(2);
			int cells = in.readUnsignedShort() * in.readUnsignedShort();
			in.skipBytes(2 * cells);
			Sprite[] list = new Sprite[in.readUnsignedByte()];
			for (int i = 0; i < list.length; i++) {
				int x = in.readShort();
				int y = in.readShort();
				byte category = in.readByte();
				byte[] record = new byte[in.readUnsignedByte()];
				in.readFully(record);
				Sprite s = record[1] == -1 ? new Sprite(null, null, null, null) : SpriteAsset.load("/u/a" + record[1]);
				switch (record[0]) {
				case 0:
					s = new TileSprite(s.image, s.boxes, s.frameDefs, s.animations);
					s.category = category;
					break;
				case 1:
					s = new Tank(s.image, s.boxes, s.frameDefs, s.animations);
					break;
				default:
					s = new Spawner(s.image, s.boxes, s.frameDefs, s.animations);
				}
				s.load(record);
				s.setPosition(x, y);
				list[i] = s;
			}
			in.close();
			getInstance().actors = list;
		} catch (IOException e) {
			throw new RuntimeException("bad scene " + sceneId);
		}
	}

	// Switches the scene's actors on; party Tanks and Spawners ignore init.
	public void finishLoading() {
		for (int i = 0; i < actors.length; i++) {
			actors[i].init();
		}
		System.gc();
	}

	private static DataInputStream open(int sceneId) {
		InputStream stream = Midlet.instance.getClass().getResourceAsStream("/m/" + sceneId);
		if (stream == null) {
			throw new RuntimeException("missing scene " + sceneId);
		}
		return new DataInputStream(stream);
	}
}
