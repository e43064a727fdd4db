import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void bootsThroughSplashLogoAndLoadingToTheMainMenu() throws Exception {
		Emulator.start();
		assertSame(GameScreen2.getInstance(), Emulator.currentScene());
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.titleState() == 2;
			}
		});
		// Loading went through every step: the menu art, the tables and the purchase record.
		assertTrue(GameScreen2.hudImages != null && GameTables.loadedData != null);
		assertTrue(GameScreen.getInstance().messageIcon != null);
		Emulator.press(-6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.titleState() == 3;
			}
		});
		assertEquals(2, Sound.volume);
		Emulator.press(53);
		Emulator.toMainMenu();
		assertSame(MenuScreen.getInstance(), Emulator.currentScene());
	}
}
