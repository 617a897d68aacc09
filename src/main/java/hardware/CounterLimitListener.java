package hardware;

import com.galsatia.io.LimitPulseCounterListener;

import main.Diagnostics;

final class CounterLimitListener implements LimitPulseCounterListener {
	public final void limitReached(int ms) {
		// Only logs; ms is the elapsed time passed in when the limit is hit.
		Diagnostics.System_out_println("Counter Limit Reached in: " + ms +" ms");
	}
}
