import javax.microedition.lcdui.Graphics;

/**
 * A scene the game canvas runs: init when it becomes current, update once per frame, paint from
 * the canvas paint, release before the next scene's init.
 */
public interface Renderable {
	void init();

	void update();

	void paint(Graphics g);

	void release();
}
