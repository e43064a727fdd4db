import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: one looping MIDI track "/s/<track>.mid" at a time, volume 0..6 with 0 silent.
 * play, stop and pause only record what is wanted, because they are called from paint code and
 * from the payment callback; tick() applies it to the Player on the game thread. Opening a MIDI
 * player takes from a tenth of a second to a second, so a thread of its own does that, and the
 * game loop keeps its pace (a key held for a frame or two is not lost).
 */
public final class Sound implements Runnable {
	public static int volume;
	public static int currentTrack = -1;
	public static int fieldMusic = -1;
	// What tick() makes of the player: 0 closed, 1 stopped but kept, 2 sounding.
	private static int wanted;
	// The track tick() last asked a player for, -1 for none, and whether it is sounding. They
	// follow the requests even with no player, so the game runs the same without a MIDI device.
	private static int track = -1;
	private static boolean started;
	private static int appliedVolume = -1;
	private static Player player;
	// Set once a player cannot be opened (no MIDI device): the game goes on without music.
	private static boolean failed;
	// Counts the players asked for; a loader whose number is no longer the last closes its player.
	private static int loads;
	private final int load;
	private final int loadTrack;

	private Sound(int load, int track) {
		this.load = load;
		this.loadTrack = track;
	}

	/**
	 * Remembers the track; it sounds only when track >= 0 and volume > 0. A track already loaded
	 * resumes where it stopped, at the new volume.
	 */
	public static void play(int track) {
		currentTrack = track;
		if (track < 0 || volume == 0) {
			pause();
		} else {
			wanted = 2;
		}
	}

	// Closes the player; cheap when nothing plays.
	public static void stop() {
		wanted = 0;
	}

	/**
	 * Stops the sound but keeps the player and its position. Applied at once: while the canvas is
	 * hidden the game loop, and with it tick(), stands still.
	 */
	public static void pause() {
		if (wanted == 2) {
			wanted = 1;
		}
		tick();
	}

	// A battle keeps the map's track to play it again afterwards.
	public static void prepareMusic() {
		fieldMusic = currentTrack;
		stop();
	}

	// "No" to the music question.
	public static void mute() {
		volume = 0;
		stop();
	}

	public static synchronized void tick() {
		if (wanted == 2 && track != currentTrack) {
			close();
			track = currentTrack;
			if (!failed) {
				new Thread(new Sound(loads, track)).start();
			}
		}
		if (wanted == 0) {
			close();
			return;
		}
		try {
			if (started != (wanted == 2)) {
				started = wanted == 2;
				if (player != null) {
					if (started) {
						player.start();
					}
					else {
						player.stop();
					}
				}
			}
			if (started && appliedVolume != volume) {
				appliedVolume = volume;
				if (player != null) {
					final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
					if (control != null) {
						control.setLevel(volume * 100 / 6);
					}
				}
			}
		}
		catch (Exception ex) {
			if (player != null) {
				player.close();
				player = null;
			}
			failed = true;
		}
	}

	// The loader: hands a prefetched, looping player to tick(), which starts it.
	public void run() {
		Player loaded = null;
		try {
			loaded = Manager.createPlayer(Midlet.instance.getClass().getResourceAsStream("/s/" + loadTrack + ".mid"), "audio/midi");
			// MicroEmulator hands back a closed player when the MIDI device does not open.
			if (loaded.getState() == Player.CLOSED) {
				throw new MediaException();
			}
			loaded.realize();
			loaded.prefetch();
			loaded.setLoopCount(-1);
		}
		catch (Exception ex) {
			loaded = null;
			failed = true;
		}
		synchronized (Sound.class) {
			if (loaded != null && load != loads) {
				loaded.close();
			}
			else if (loaded != null) {
				player = loaded;
				started = false;
				appliedVolume = -1;
			}
		}
	}

	private static void close() {
		if (player != null) {
			player.close();
			player = null;
		}
		loads++;
		track = -1;
		started = false;
		appliedVolume = -1;
	}
}
