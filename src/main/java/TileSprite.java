/*
 * Sprite set up from a byte record: load reads kind, facing, speed and max HP, picks action 1 or 0
 * from GameTables.typeFlags, and sets state 5 and a fixed box.
 */
import javax.microedition.lcdui.Image;

public final class TileSprite extends Sprite {
    public byte facing;
    public byte speed;
    public short maxHp;

    public TileSprite(final Image image, final byte[][] boxes, final byte[][][] frameDefinitions, final byte[][] animations) {
        super(image, boxes, frameDefinitions, animations);
    }

    public final void load(final byte[] data) {
        this.kind = data[2];
        this.facing = data[3];
        this.speed = data[4];
        // Masking reads the byte as 0 to 255, e.g. byte -56 gives 200.
        this.maxHp = (short)(data[5] & 0xFF);
        if (GameTables.typeFlags[this.kind]) {
            this.setAction(1);
        }
        else {
            this.setAction(0);
        }
        this.state = 5;
        this.left = -12;
        this.right = 12;
        this.top = -12;
        this.bottom = 32;
    }

    @Override
    public final void onActivate() {
    }

    @Override
    public final void onDeactivate() {
        this.reset();
    }
}
