package util.clock;

/**
 * Clock that reports the system wall time.
 */
public class SystemClock implements Clock {

	private static SystemClock instance;

	public static SystemClock getInstance() {
		if (instance == null){
			instance = new SystemClock();
		}
		return instance;
	}

	@Override
	public long now() {
		// Milliseconds since the epoch; this value follows changes to the system time.
		return System.currentTimeMillis();
	}

	private SystemClock() {
		//enforce singleton
	}

}
