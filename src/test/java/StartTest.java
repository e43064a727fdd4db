import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void bootsThroughSplashLogoAndLoadingToTheMainMenu() throws Exception {
		Emulator.toMainMenu();
		// Splash (the config turns the overlay on), logo, loading, then the music question.
		assertEquals("0 1 5 2 ", Emulator.bootStates.toString());
		// Loading went through every step: the menu art, the menu images and the purchase record.
		assertTrue(GameScreen2.titleArt != null && GameTables.loadedData != null);
		assertTrue(GameScreen.getInstance().messageIcon != null);
		assertEquals(2, Emulator.volumeAfterYes);
		assertSame(MenuScreen.getInstance(), Emulator.currentScene());
	}
}
