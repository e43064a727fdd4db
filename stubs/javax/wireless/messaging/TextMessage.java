package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 text message type, which MicroEmulator does not ship.
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
