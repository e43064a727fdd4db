package javay.microedition.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the outside connector the game sends SMS through. This machine has no SMS
 * service, so every open fails and a send ends as "send failed".
 */
public class Connector {
	public static Connection open(String name) throws IOException {
		throw new IOException("SMS not available: " + name);
	}
}
