import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class SoundTest {
	// The track Sound's tick() has asked a player for and whether it sounds; both follow the
	// requests even without a MIDI device, when there is no Player.
	static int loadedTrack() throws Exception {
		return ((Integer) Emulator.field(Sound.class, "track")).intValue();
	}

	static boolean sounding() throws Exception {
		return ((Boolean) Emulator.field(Sound.class, "started")).booleanValue();
	}

	// Waits until the track sounds: its player is started, or it has none as no device opens.
	static void waitSounding(final int track) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return loadedTrack() == track && sounding()
						&& (Emulator.field(Sound.class, "player") != null || ((Boolean) Emulator.field(Sound.class, "failed")).booleanValue());
			}
		});
	}

	// Puts the boot screen back to its music question, as at the first start.
	static void ask() throws Exception {
		Emulator.toMainMenu();
		GameScreen2.setState(2);
		GameCanvas.getInstance().setNextScene(GameScreen2.getInstance());
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == GameScreen2.getInstance();
			}
		});
	}

	static void waitTitleState(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.titleState() == state;
			}
		});
	}

	static void tap(int x, int y) throws Exception {
		GameCanvas.getInstance().pointerPressed(x, y);
		GameCanvas.getInstance().pointerReleased(x, y);
		Thread.sleep(200);
	}

	static void waitMenu() throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == MenuScreen.getInstance();
			}
		});
	}

	@Test
	public void musicQuestionNoStaysSilentAndYesPlaysTheTitleTrack() throws Exception {
		ask();
		Emulator.press(-7);
		waitTitleState(3);
		Thread.sleep(200);
		assertEquals(0, Sound.volume);
		assertEquals(0, Sound.currentTrack);
		assertEquals(-1, loadedTrack());
		Emulator.press(53);
		waitMenu();
		assertFalse(sounding());

		ask();
		Emulator.press(-6);
		waitTitleState(3);
		assertEquals(2, Sound.volume);
		waitSounding(0);
		Emulator.press(53);
		waitMenu();
	}

	@Test
	public void hidingShowsThePauseScreenAndStopsTheMusicUntilAKey() throws Exception {
		Emulator.toMainMenu();
		Sound.volume = 2;
		Sound.play(0);
		waitSounding(0);
		final Object player = Emulator.field(Sound.class, "player");
		final GameCanvas canvas = GameCanvas.getInstance();
		final Display display = Display.getDisplay(Midlet.instance);
		display.setCurrent(canvas.payCanvas);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) Emulator.field(canvas, "paused")).booleanValue();
			}
		});
		// Hidden a while, as by a call: the game loop spins idle meanwhile.
		Thread.sleep(1500);
		assertFalse(sounding());
		display.setCurrent(canvas);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) Emulator.field(canvas, "paused")).booleanValue();
			}
		});
		Thread.sleep(200);
		// Shown again: the pause screen waits, the scene and the music stand still.
		assertTrue(((Boolean) Emulator.field(GameCanvas.class, "pauseShown")).booleanValue());
		assertFalse(sounding());
		Emulator.press(53);
		waitSounding(0);
		assertFalse(((Boolean) Emulator.field(GameCanvas.class, "pauseShown")).booleanValue());
		// The same player resumes where it stopped.
		assertSame(player, Emulator.field(Sound.class, "player"));
		assertSame(MenuScreen.getInstance(), Emulator.currentScene());
	}

	@Test
	public void tapsOnTheBarActAsTheSoftKeysAndATapAnywhereGoesOn() throws Exception {
		ask();
		tap(220, 310);
		waitTitleState(3);
		assertEquals(0, Sound.volume);
		tap(120, 150);
		waitMenu();
		ask();
		tap(20, 310);
		waitTitleState(3);
		assertEquals(2, Sound.volume);
		waitSounding(0);
		tap(120, 150);
		waitMenu();
	}

	@Test
	public void volumeZeroOnTheMusicPageStopsTheTrackAndRaisingItResumesIt() throws Exception {
		Emulator.toMainMenu();
		Sound.volume = 2;
		Sound.play(0);
		waitSounding(0);
		final Object player = Emulator.field(Sound.class, "player");
		MenuScreen menu = MenuScreen.getInstance();
		MenuScreen.reset();
		for (int i = 0; menu.entries[i] != 4; i++) {
			Emulator.press(56);
		}
		Emulator.press(53);
		Emulator.press(52);
		Emulator.press(52);
		Thread.sleep(100);
		assertEquals(0, Sound.volume);
		assertFalse(sounding());
		assertEquals(0, loadedTrack());
		Emulator.press(54);
		Emulator.press(54);
		assertEquals(2, Sound.volume);
		waitSounding(0);
		assertSame(player, Emulator.field(Sound.class, "player"));
		Emulator.press(-7);
	}

	@Test
	public void aBattlePlaysItsTrackAndGivesTheFieldTrackBackAfterwards() throws Exception {
		Sound.volume = 2;
		// Story past the village prologue and the field's help page, so the party walks at once.
		Emulator.startGame(1, 32, 160, 3, 2, null);
		waitWorld(1);
		waitSounding(4);
		GameScreen3.getInstance().enterMenu();
		waitSounding(1);
		assertEquals(4, Sound.fieldMusic);
		// Fights to the end with the first command, as a player pressing fire.
		for (int i = 0; i < 100 && GameScreen3.getInstance().state == 3; i++) {
			Emulator.press(53);
		}
		waitWorld(1);
		waitSounding(4);
		Emulator.toMainMenu();
	}

	static void waitWorld(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.currentScene() == GameScreen3.getInstance() && GameScreen3.getInstance().state == state;
			}
		});
	}
}
