import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	/**
	 * A random number from min to max, both ends included; min when max is not above it.
	 */
	public static int between(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}
}
