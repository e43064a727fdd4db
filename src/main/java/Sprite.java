import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture with a position. animations[a] lists, for animation (action) a, the frame
 * definitions shown step by step; a frame definition is a list of image pieces
 * {sxHi, sxLo, syHi, syLo, w, h, dx, dy, transform} drawn together at (x + dx, y + dy), transform
 * being a MIDP Sprite.TRANS_ value.
 * boxes[a], when present, is the collision box {left, top, right, bottom} of animation a.
 */
public class Sprite {
	public int x, y;
	public int homeX, homeY;
	public Image image;
	public byte[][] boxes;
	public byte[][][] frameDefs;
	public byte[][] animations;
	public int action;
	public int frame;
	public int frameTick;
	public int frameDelay = 1;
	// 0 loops, 1 plays once and holds the last step, 2 loops and reports each finished cycle.
	public byte loopMode;
	private boolean ended;
	public byte renderMode;
	public boolean hidden;
	public boolean keepVisible;
	private boolean active;
	// Extent of the current frame around x, y; used to cull.
	public int boundLeft, boundRight, boundTop, boundBottom;
	// Collision box around x, y.
	public int left, right, top, bottom;
	public int depthOffset;
	// 0 up, 1 down, 2 left, 3 right
	public byte direction;
	public byte state;
	public byte category = 2;
	public byte kind;
	public short hitPoints;
	public byte step;
	public byte stepX, stepY;
	public short spawnDelay, spawnInterval, maxSpawned, spawnLimit;

	public Sprite(Image img, byte[][] boxes, byte[][][] frameDefinitions, byte[][] animations) {
		this.image = img;
		this.boxes = boxes;
		this.frameDefs = frameDefinitions;
		this.animations = animations;
		setAction(0);
	}

	/**
	 * A new sprite sharing the picture and animation data, with every other field copied.
	 */
	public static Sprite copy(Sprite s) {
		Sprite c = new Sprite(s.image, s.boxes, s.frameDefs, s.animations);
		c.x = s.x;
		c.y = s.y;
		c.homeX = s.homeX;
		c.homeY = s.homeY;
		c.action = s.action;
		c.frame = s.frame;
		c.frameTick = s.frameTick;
		c.frameDelay = s.frameDelay;
		c.loopMode = s.loopMode;
		c.ended = s.ended;
		c.renderMode = s.renderMode;
		c.hidden = s.hidden;
		c.keepVisible = s.keepVisible;
		c.active = s.active;
		c.boundLeft = s.boundLeft;
		c.boundRight = s.boundRight;
		c.boundTop = s.boundTop;
		c.boundBottom = s.boundBottom;
		c.left = s.left;
		c.right = s.right;
		c.top = s.top;
		c.bottom = s.bottom;
		c.depthOffset = s.depthOffset;
		c.direction = s.direction;
		c.state = s.state;
		c.category = s.category;
		c.kind = s.kind;
		c.hitPoints = s.hitPoints;
		c.step = s.step;
		c.stepX = s.stepX;
		c.stepY = s.stepY;
		return c;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setHome(int x, int y) {
		this.homeX = x;
		this.homeY = y;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Starts animation a from its first step, takes its collision box if it has one.
	 */
	public void setAction(int a) {
		action = a;
		frame = 0;
		frameTick = 0;
		ended = false;
		if (boxes != null && a < boxes.length && boxes[a].length >= 4) {
			left = boxes[a][0];
			top = boxes[a][1];
			right = boxes[a][2];
			bottom = boxes[a][3];
		}
		prepareDraw();
	}

	/**
	 * The animation index is the direction; a facing already playing is not restarted.
	 */
	public void setDirection(int d) {
		direction = (byte) d;
		if (action != d) {
			setAction(d);
		}
	}

	public void advance() {
		if (loopMode == 2) {
			ended = false;
		}
		if (++frameTick < frameDelay) {
			return;
		}
		frameTick = 0;
		if (frame < animations[action].length - 1) {
			frame++;
		} else {
			ended = true;
			if (loopMode != 1) {
				frame = 0;
			}
		}
	}

	public boolean isAnimationEnded() {
		return ended;
	}

	// The last step has been shown for its whole delay.
	public boolean isActionComplete() {
		return frame >= animations[action].length - 1 && frameTick >= frameDelay - 1;
	}

	// The next step call lands on tick 0 again, so the step does not change.
	public void holdFrame() {
		frameTick = -1;
	}

	public void setVisible(boolean v) {
		hidden = !v;
	}

	// Draws the current frame at x, y in screen coordinates.
	public void paint(Graphics g) {
		if (hidden && !keepVisible || frame < 0 || frame >= animations[action].length) {
			return;
		}
		byte[][] pieces = frameDefs[animations[action][frame] & 0xFF];
		for (int i = 0; image != null && i < pieces.length; i++) {
			byte[] p = pieces[i];
			g.drawRegion(image, ImageLoader.toInt(p[0], p[1]), ImageLoader.toInt(p[2], p[3]), p[4] & 0xFF, p[5] & 0xFF,
					p[8], x + p[6], y + p[7], Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws at the world position x, y through the camera.
	public void draw(Graphics g) {
		int tx = GameScreen3.drawOffsetX - GameScreen3.cameraX;
		int ty = GameScreen3.drawOffsetY - GameScreen3.cameraY;
		g.translate(tx, ty);
		paint(g);
		g.translate(-tx, -ty);
	}

	// Recomputes the bounds from the frame about to be drawn.
	public void prepareDraw() {
		boundLeft = boundRight = boundTop = boundBottom = 0;
		if (animations == null || action >= animations.length || frame >= animations[action].length) {
			return;
		}
		byte[][] pieces = frameDefs[animations[action][frame] & 0xFF];
		for (int i = 0; i < pieces.length; i++) {
			byte[] p = pieces[i];
			if (i == 0 || p[6] < boundLeft) {
				boundLeft = p[6];
			}
			if (i == 0 || p[6] + (p[4] & 0xFF) > boundRight) {
				boundRight = p[6] + (p[4] & 0xFF);
			}
			if (i == 0 || p[7] < boundTop) {
				boundTop = p[7];
			}
			if (i == 0 || p[7] + (p[5] & 0xFF) > boundBottom) {
				boundBottom = p[7] + (p[5] & 0xFF);
			}
		}
	}

	// Whether a's box, placed at ax, ay, overlaps b's box at b's position.
	public static boolean overlaps(Sprite a, int ax, int ay, Sprite b) {
		return ax + a.left < b.x + b.right && b.x + b.left < ax + a.right && ay + a.top < b.y + b.bottom
				&& b.y + b.top < ay + a.bottom;
	}

	public final void logic() {
		if (active) {
			tick();
		}
	}

	public void tick() {
		advance();
	}

	public void load(byte[] data) {
		kind = data[2];
	}

	public void init() {
		setActive(true);
	}

	public void setActive(boolean on) {
		if (active == on) {
			return;
		}
		active = on;
		if (on) {
			onActivate();
		} else {
			onDeactivate();
		}
	}

	public void onActivate() {
		hidden = false;
	}

	public void onDeactivate() {
		hidden = true;
	}

	public void reset() {
		frame = 0;
		frameTick = 0;
		ended = false;
	}
}
