/**
 * The music: one MIDI track at a time, volume 0..6 with 0 silent.
 */
public final class Sound {
	public static int volume;
	public static int currentTrack = -1;
	public static int fieldMusic = -1;

	public static void play(int track) {
		currentTrack = track;
	}

	public static void stop() {
	}

	public static void pause() {
	}

	public static void prepareMusic() {
		fieldMusic = currentTrack;
		stop();
	}

	public static void mute() {
		volume = 0;
		stop();
	}

	public static void tick() {
	}
}
