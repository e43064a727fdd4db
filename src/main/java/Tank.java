/*
 * Sprite that registers itself in Party.members and moves on a 16-pixel tile grid. moveAndSlide
 * takes one step in the current direction, checks it with hitsTerrain and findTarget, snaps the
 * box flush against whatever it hit, then probes sideways through isBlocked for a gap to slip
 * round. findTarget leaves the sprite it hit in target, which moveAndSlide reads right after.
 */
import javax.microedition.lcdui.Image;

public final class Tank extends Sprite {
	/**
	 * Farthest sideways offset, in pixels, that the slide search probes.
	 */
	private short lookAhead = 24;
	private byte baseSpeed = 0;
	private byte index ;
	/**
	 * Sprite found by the last successful findTarget.
	 */
	private Sprite target;
	public Sprite anchor,buddy;
	/**
	 * Set when the forward step was cut short; gates the sideways search and is cleared at its
	 * end.
	 */
	private boolean moving = false;
	/**
	 * True after a call whose forward step hit terrain; a sprite collision alone leaves it false.
	 */
	public boolean blocked = false;
	
	public Tank(Image img, byte[][] boxes, byte[][][] frameDefinitions, byte[][] animations) {
		super(img, boxes, frameDefinitions, animations);
		category = 16;
		baseSpeed = 2;
		hitPoints = 3;
	}

	public final void load(byte[] data) {
		kind = data[2];
		// Kind values are negative here; a kind of -3 maps to Party.members slot 1, -2 to slot 0.
		index = (byte)(-data[2] - 2);
		// With baseSpeed 2, each step is 6 pixels.
		step = (byte)(4 + baseSpeed);
		stepX = 6;
		stepY = 6;
		category = 16;
		Party.members[index] = this;
	}

	public final void init() {
	}

	public final void tick() {
		advance();
	}

	/**
	 * Arguments are positions, not offsets; checks only actors GameScreen3 lists as visible,
	 * skipping hidden ones, and stops at the first of category 2, 8 or 32 that overlaps. The
	 * tank's own 16 and a Spawner's 64 never match.
	 */
	private boolean findTarget(int offsetX, int offsetY) {
		GameScreen3 screen = GameScreen3.getInstance();
		World registry = World.getInstance();

		for(int i = 0; i < screen.visibleCount; i++) {
			if (!registry.actors[screen.visibleIndices[i]].hidden) {
				// Check if sprite type matches search criteria
				switch(registry.actors[screen.visibleIndices[i]].category) {
				case 2:
				case 8:
				case 32:
					if (overlaps(this, offsetX, offsetY, registry.actors[screen.visibleIndices[i]])) {
						target = registry.actors[screen.visibleIndices[i]];
						return true;
					}
					break;
				default:
					continue;
				}
			}
		}
		return false;
	}
	
	private boolean isBlocked(int offsetX, int offsetY) {
		// findTarget also updates target, and hitsTerrain can undo a step when probed at the
		// tank's own position.
		return (hitsTerrain(offsetX, offsetY) || findTarget(offsetX, offsetY));
	}

	private boolean hitsTerrain(int x, int y) {
		// Convert coordinates to tile coordinates
		int leftTile = (x + this.left) >> 4;
		int rightTile = (x + right) >> 4;
		int topTile = (y + top) >> 4;
		int bottomTile = (y + bottom) >> 4;
		
		// Returns on the first blocking tile; tiles 9 to 26 undo the step once and end the scan.
		// A probe away from the tank's own place only looks, and passes them.
		for(int tx = leftTile; tx <= rightTile; ++tx)
			for(int ty = topTile; ty <= bottomTile; ++ty) {
				TileMap tileMap = TileMap.getInstance();
				// Tiles outside the map read as -2
				byte tile = tx >= 0 && ty >= 0 && tx < tileMap.width && ty < tileMap.height
						? tileMap.tiles[tileMap.width * ty + tx] : (byte) -2;
				
				// Handle the different tile types
				switch(tile) {
				case -2:	// Outside the map
				case 0:
					return true;
					
				// Tiles 1 to 4 block across one side only: 1 when the top edge rises above the
				// tile's top, 2 left of its left, 3 bottom past its bottom, 4 right past its
				// right; "ty + 1 << 4" is (ty + 1) << 4.
				case 1:
					if (y + top < ty << 4) {
						return true;
					}
					break;
					
				case 2:
					if (x + this.left < tx << 4) {
						return true;
					}
					break;
					
				case 3:
					if (y + bottom > ty + 1 << 4) {
						return true;
					}
					break;
					
				case 4:
					if (x + right > tx + 1 << 4) {
						return true;
					}
					break;
					
				// Tiles 5 to 8 pass only when two box edges stay inside the tile, e.g. tile 5
				// needs left and top at or past its left and top sides.
				case 5:
					if (x + this.left >= tx << 4 && y + top >= ty << 4) {
						continue;
					}
					return true;
					
				case 6:
					if (x + this.left >= tx << 4 && y + bottom <= ty + 1 << 4) {
						continue;
					}
					return true;
					
				case 7:
					if (y + bottom <= ty + 1 << 4 && x + right <= tx + 1 << 4) {
						continue;
					}
					return true;
					
				case 8:
					if (x + right <= tx + 1 << 4 && y + top >= ty << 4) {
						continue;
					}
					return true;
					
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					// Special terrain types undo the last step
					if (x != super.x || y != super.y) {
						break;
					}
					switch(direction) {
					case 0:	// Undo step up
						move(0, step);
						break;
					case 1:	// Undo step down
						move(0, -step);
						break;
					case 2:	// Undo step left
						move(step, 0);
						break;
					case 3:	// Undo step right
						move(-step, 0);
						break;
					}
					// Returning false means these tiles never count as blocking.
					setAction(4);
					GameCanvas.keyState = 0;
					Effects.getInstance().trigger(tile);	// Show terrain effect
					return false;
				}
			}
		
		return false;
	}

	// Main movement with obstacle avoidance
	public final void moveAndSlide() {
		blocked = false;
		
		// First movement attempt in current direction
		switch(direction) {
		case 0:	// Moving up
			move(0, -step);
			if (hitsTerrain(super.x, super.y)) {
				// Pushes the top edge to the next multiple of 16: top + y = 37 gives 53 % 16 = 5
				// and a move of 11, to 48; an edge already on 32 moves a full 16.
				move(0, 16 - (top + super.y + 16) % 16);
				moving = true;
				blocked = true;
			}
			// Stop against blocking sprites
			if (findTarget(super.x, super.y)) {
				// Puts the tank's top edge on the target's bottom edge.
				move(0, this.target.y + this.target.bottom - super.y - this.top);
				moving = true;
			}
			break;
		case 1:	// Moving down
			move(0, step);
			if (hitsTerrain(super.x, super.y)) {
				// Unary minus binds before %: y + bottom = 50 gives -50 % 16 - 1 = -3, so the
				// bottom edge ends at 47, just above the tile row at 48.
				move(0, -(super.y + bottom) % 16 - 1);
				moving = true;
				blocked = true;
			}
			if (findTarget(super.x, super.y)) {
				move(0, this.target.y + this.target.top - super.y - bottom);
				moving = true;
			}
			break;
		case 2:	// Moving left
			move(-step, 0);
			if (hitsTerrain(super.x, super.y)) {
				move(16 - (super.x + this.left + 16) % 16, 0);
				moving = true;
				blocked = true;
			}
			if (findTarget(super.x, super.y)) {
				move(this.target.x + this.target.right - super.x - this.left, 0);
				moving = true;
			}
			break;
		case 3:	// Moving right
			move(step, 0);
			if (hitsTerrain(super.x, super.y)) {
				// As moving down, the right edge ends one pixel before the tile column boundary.
				move(-(super.x + right) % 16 - 1, 0);
				moving = true;
				blocked = true;
			}
			if (findTarget(super.x, super.y)) {
				move(this.target.x + this.target.left - super.x - right, 0);
				moving = true;
			}
			break;
		}
		
		// If blocked, try sliding sideways around the obstacle
		if (moving) {
			Tank tank = this;
			boolean plusSideOpen = true;
			boolean minusSideOpen = true;
			
			// Try different movement patterns based on current direction
			switch(tank.direction) {
			case 0:	// Moving up - try horizontal spread patterns
				// With lookAhead 24 and stepX 6 the offsets are 0, 6, 12, 18, then 23, because the
				// adjustment below turns 18 into 17 before the loop adds 6.
				for(int attempt = 0; attempt < tank.lookAhead; attempt += tank.stepX) {
					// Try moving forward and backward at increasing distances
					if (plusSideOpen) {
						if (isBlocked(((Sprite)tank).x + 0 + attempt, ((Sprite)tank).y + 0)) {
							plusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 + attempt, ((Sprite)tank).y + 0 - tank.step)) {
							// Found path - move in this direction
							tank.move(0 + attempt > tank.step ? tank.step : attempt, 0);
							break;
						}
					}
					
					if (minusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0 - attempt, ((Sprite)tank).y + 0)) {
							minusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 - attempt, ((Sprite)tank).y + 0 - tank.step)) {
							tank.move(attempt > tank.step ? -tank.step : -attempt, 0);
							break;
						}
					}
					
					// Optimize search pattern
					if (attempt > tank.lookAhead - tank.stepX - 1 && attempt < tank.lookAhead - 1) {
						attempt = tank.lookAhead - tank.stepX - 1;
					}
				}
				break;
				
			case 1:	// Moving down - similar to above but different offsets
				for(int attempt = 0; attempt < tank.lookAhead; attempt += tank.stepX) {
					if (plusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0 + attempt, ((Sprite)tank).y + 0)) {
							plusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 + attempt, ((Sprite)tank).y + 0 + tank.step)) {
							tank.move(0 + attempt > tank.step ? tank.step : attempt, 0);
							break;
						}
					}
					
					if (minusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0 - attempt, ((Sprite)tank).y + 0)) {
							minusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 - attempt, ((Sprite)tank).y + 0 + tank.step)) {
							tank.move(attempt > tank.step ? -tank.step : -attempt, 0);
							break;
						}
					}
					
					if (attempt > tank.lookAhead - tank.stepX - 1 && attempt < tank.lookAhead - 1) {
						attempt = tank.lookAhead - tank.stepX - 1;
					}
				}
				break;
				
			case 2:	// Moving left - try vertical spread patterns
				// Horizontal moves search vertically in steps of stepY, probing a step further in
				// x from each candidate y.
				for(int attempt = 0; attempt < tank.lookAhead; attempt += tank.stepY) {
					if (plusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0, ((Sprite)tank).y + attempt)) {
							plusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 - tank.step, ((Sprite)tank).y + attempt)) {
							tank.move(0, 0 + attempt > tank.step ? tank.step : attempt);
							break;
						}
					}
					
					if (minusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0, ((Sprite)tank).y + 0 - attempt)) {
							minusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 - tank.step, ((Sprite)tank).y + 0 - attempt)) {
							tank.move(0, attempt > tank.step ? -tank.step : -attempt);
							break;
						}
					}
					
					if (attempt > tank.lookAhead - tank.stepY - 1 && attempt < tank.lookAhead - 1) {
						attempt = tank.lookAhead - tank.stepY - 1;
					}
				}
				break;
				
			case 3:	// Moving right
				for(int attempt = 0; attempt < tank.lookAhead; attempt += tank.stepY) {
					if (plusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0, ((Sprite)tank).y + attempt)) {
							plusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 + tank.step, ((Sprite)tank).y + 0 + attempt)) {
							tank.move(0, 0 + attempt > tank.step ? tank.step : attempt);
							break;
						}
					}
					
					if (minusSideOpen) {
						if (tank.isBlocked(((Sprite)tank).x + 0, ((Sprite)tank).y + 0 - attempt)) {
							minusSideOpen = false;
						} else if (!tank.isBlocked(((Sprite)tank).x + 0 + tank.step, ((Sprite)tank).y + 0 - attempt)) {
							tank.move(0, attempt > tank.step ? -tank.step : -attempt);
							break;
						}
					}
					
					if (attempt > tank.lookAhead - tank.stepY - 1 && attempt < tank.lookAhead - 1) {
						attempt = tank.lookAhead - tank.stepY - 1;
					}
				}
			}
			
			moving = false;
		}

	}
}
