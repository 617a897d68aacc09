package hardware;

import com.galsatia.io.InPortListener;

import main.Diagnostics;
import main.GV;

final class TamperListener implements InPortListener {
	public final void portValueChanged(int value) {
		Diagnostics.System_out_println("Tamper: " + value);
		if (GV.showT0)
			GV.ar_errors[8] = Integer.toString(value);
		GV.tamperValue = value;
	}
}
