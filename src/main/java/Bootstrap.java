/**
 * Built on every start of the MIDlet; prepares the shop's default item order.
 */
public final class Bootstrap {
	public Bootstrap(Midlet midlet) {
		Shop.initOrder();
	}
}
