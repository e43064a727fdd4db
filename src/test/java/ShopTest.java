import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/**
 * The shop (GameScreen3 state 7): the list the right soft key opens in the world, the payment
 * stand-in that never pays, the SMS route that cannot send, and the portable shop that sells for
 * gold.
 */
public class ShopTest {
	private static final int DOWN = 56, FIRE = 53, SOFT_L = -6, SOFT_R = -7;
	private static final Shop shop = Shop.getInstance();
	private static final GameScreen3 game = GameScreen3.getInstance();

	// A new game in the village, past the prologue, with gold; the right soft key opens the list.
	private static void openList(int gold) throws Exception {
		Emulator.startGame(0, 80, 160, 1, 2, null);
		ActorList.gold = gold;
		Shop.purchases = new byte[10];
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == game && game.state == 1;
			}
		});
		press(SOFT_R);
		assertEquals(7, game.state);
		assertEquals(0, shop.state);
	}

	// Holds the key until the game takes it (or hides, or leaves its pause screen), then lets go.
	private static void press(int keyCode) throws Exception {
		GameCanvas.getInstance().keyPressed(keyCode);
		for (int i = 0; i < 100 && GameCanvas.keyState != 0; i++) {
			Thread.sleep(20);
		}
		GameCanvas.getInstance().keyReleased(keyCode);
		Thread.sleep(100);
	}

	private static boolean pauseShown() throws Exception {
		return ((Boolean) Emulator.field(GameCanvas.class, "pauseShown")).booleanValue();
	}

	// The offer on the payment stand-in's screen; then a key there, as the phone delivers it.
	private static void answerOffer(int keyCode) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Display.getDisplay(Midlet.instance).getCurrent() == GameCanvas.getInstance().payCanvas;
			}
		});
		Method key = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		key.setAccessible(true);
		key.invoke(GameCanvas.getInstance().payCanvas, new Object[] { new Integer(keyCode) });
		backFromOffer();
	}

	// Back on the game's canvas, its pause screen waits for a key.
	private static void backFromOffer() throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Display.getDisplay(Midlet.instance).getCurrent() == GameCanvas.getInstance() && pauseShown();
			}
		});
		press(FIRE);
	}

	private static int subState() throws Exception {
		return ((Byte) Emulator.field(GameScreen.getInstance(), "subState")).intValue();
	}

	@After
	public void backToTheGame() throws Exception {
		Shop.purchases = new byte[10];
		GameTables.save();
		GameTables.commit();
		if (Display.getDisplay(Midlet.instance).getCurrent() != GameCanvas.getInstance()) {
			Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance());
			backFromOffer();
		}
	}

	@Test
	public void anOfferFromTheListEndsUnpaidAndTheListComesBack() throws Exception {
		openList(0);
		press(DOWN);
		press(DOWN);
		assertEquals(2, Shop.menuItems[Shop.cursor]);
		press(FIRE);
		answerOffer(FIRE);
		assertEquals(0, ActorList.gold);
		assertEquals(7, game.state);
		assertEquals(0, shop.state);
		press(SOFT_R);
		assertEquals(1, game.state);
	}

	@Test
	public void theSmsRouteFailsToSendAndGivingUpReturnsToThePortableShop() throws Exception {
		openList(0);
		press(FIRE);
		press(FIRE);
		// Too little gold: the gold bag's offer, closed without an answer, leaves its SMS page.
		press(FIRE);
		answerOffer(SOFT_R);
		assertEquals(7, game.state);
		assertEquals(1, shop.state);
		press(SOFT_L);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return shop.state == 4;
			}
		});
		press(SOFT_R);
		assertEquals(5, game.state);
		assertEquals(1, subState());
		assertEquals(0, ActorList.gold);
	}

	@Test
	public void thePortableShopSellsForGoldAndOffersGoldWhenShort() throws Exception {
		openList(30);
		press(FIRE);
		assertEquals(5, game.state);
		press(FIRE);
		press(FIRE);
		assertEquals(10, ActorList.gold);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return ActorList.inventory[0][1] == 4;
			}
		});
		press(FIRE);
		press(FIRE);
		answerOffer(FIRE);
		assertEquals(5, game.state);
		assertEquals(1, subState());
		assertEquals(10, ActorList.gold);
		assertEquals(4, ActorList.inventory[0][1]);
	}

	@Test
	public void aPaidDoubleExpIsKeptByThePurchaseRecordAndNotSoldAgain() throws Exception {
		openList(0);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Display.getDisplay(Midlet.instance).getCurrent() == GameCanvas.getInstance().payCanvas;
			}
		});
		// Paid, as the SDK would answer on success: only this test does, never the stand-in.
		GameCanvas.getInstance().handleCommand(1);
		Display.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance());
		backFromOffer();
		assertEquals(-100, Shop.purchases[4]);
		assertEquals(2000, ActorList.gold);
		// The next start reads the record back.
		Shop.purchases = new byte[10];
		GameTables.getInstance().loadAll();
		assertEquals(-100, Shop.purchases[4]);
		press(FIRE);
		assertEquals(2, shop.state);
		press(FIRE);
		assertEquals(0, shop.state);
	}
}
