package app.engine;

/**
 * The game loop's clock: GameLoop.run makes it through UiController.createClock and asks it each
 * pass how many 20 ms logic cycles are due. PrecisionEngine measures with System.nanoTime;
 * RateLimiter is the fallback that paces from a history of millisecond timestamps.
 */
public abstract class Timing {

	public static Timing timer;

	// Forgets the timing history, so the next wait measures from now.
	public abstract void reset();

	// Sleeps at least minDelay milliseconds and returns the number of logic cycles due.
	public abstract int waitForTicks(int minDelay);
}
