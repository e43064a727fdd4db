package com;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Billing stand-in for the payment SDK's offer screen (outside code that cannot be had). It shows
 * the offer and its price, and on any other key than the right soft key, or a tap, answers "not
 * paid" to the listener, then gives the display back to it. It never takes a payment.
 */
public class PayCanvas extends Canvas {
	private final MIDlet midlet;
	private final SmsPay listener;
	private final int width;
	private String title = "";
	private String text = "";
	private String priceCode = "";
	private int textColor = 0xFFFFFF;
	private int backgroundColor = 0;
	private char lineSeparator = '\n';
	// Set while the offer is on screen, so one showing gives back the display only once.
	private boolean showing;

	public PayCanvas(MIDlet midlet, SmsPay listener, String appId, String channelId, String version,
			String appName, int width, int height, boolean optionA, boolean optionB) {
		this.midlet = midlet;
		this.listener = listener;
		this.width = width;
		setFullScreenMode(true);
	}

	public void configure(boolean optionA, int priceId, String title, String text, int kind, int textColor,
			int backgroundColor, char lineSeparator, String priceCode, String serviceCode, boolean optionB,
			Object extra) {
		this.title = title;
		this.text = text;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.lineSeparator = lineSeparator;
		this.priceCode = priceCode;
	}

	protected void paint(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(textColor);
		int y = 10;
		g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += font.getHeight() * 2;
		Vector lines = wrap(text + lineSeparator + "Price code " + priceCode, font);
		for (int i = 0; i < lines.size(); i++, y += font.getHeight()) {
			g.drawString((String) lines.elementAt(i), 5, y, Graphics.TOP | Graphics.LEFT);
		}
		y += font.getHeight();
		g.drawString("Payment is not available here.", 5, y, Graphics.TOP | Graphics.LEFT);
		g.drawString("Press any key to return.", 5, y + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawString("Right soft key: close, no answer.", 5, y + 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	// Breaks the text at the separator, then by character to fit the width.
	private Vector wrap(String s, Font font) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == lineSeparator || font.stringWidth(line.toString() + c) > width - 10) {
				lines.addElement(line.toString());
				line.setLength(0);
				if (c == lineSeparator) {
					continue;
				}
			}
			line.append(c);
		}
		lines.addElement(line.toString());
		return lines;
	}

	// The right soft key closes the offer without an answer, as leaving the SDK's screen does: the
	// game's own SMS offer (Shop state 1) is what shows then.
	protected void showNotify() {
		showing = true;
	}

	protected void keyPressed(int keyCode) {
		close(keyCode != -7);
	}

	protected void pointerReleased(int x, int y) {
		close(true);
	}

	private void close(boolean answer) {
		if (!showing) {
			return;
		}
		showing = false;
		if (answer) {
			listener.handleCommand(0);
		}
		Display.getDisplay(midlet).setCurrent((Displayable) listener);
	}
}
