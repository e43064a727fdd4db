package com.MrAn.javax.lcdui.map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the key-mapping canvas base class of an outside library that cannot be had. It
 * routes the MIDP paint and pointer callbacks to the names the game's canvas implements.
 */
public abstract class KeyMap extends Canvas {

	protected KeyMap() {
	}

	protected void paint(Graphics g) {
		PAINT(g);
	}

	protected abstract void PAINT(Graphics g);

	protected void pointerPressed(int x, int y) {
		pOinterPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		pOinterReleased(x, y);
	}

	public abstract void pOinterPressed(int x, int y);

	public abstract void pOinterReleased(int x, int y);
}
