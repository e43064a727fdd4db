package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 message type, which MicroEmulator does not ship.
 */
public interface Message {
	void setAddress(String address);
}
