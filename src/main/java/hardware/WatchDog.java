package hardware;

import com.galsatia.misc.Watchdog;

import main.Diagnostics;
import main.GV;

public class WatchDog {
	
	public static void kickWatchdog(){
		if(!GV.starting_up){ //no kicking while starting up
			Watchdog.kick();
			reset_hw_wd();
		}
	}
	
	public static void reset_hw_wd() {
		try {
			try {
				// A 10 ms high pulse on the pin resets the hardware watchdog.
				GPIO.HdWd.setValue(1);
				Thread.sleep(10);
				GPIO.HdWd.setValue(0);
				return;
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in reset_hw_wd: "
						+ e.toString() + "\r");
				return;
			}
		} catch (Throwable t) {
			return;
		}
	}	
	
	public static void set_sw_watchdog(){
		try{
			try{
				// Enables the userware watchdog setting before starting it. Exceptions are logged,
				// and other throwables are ignored.
				GV.GlobalAtc.send("AT^SCFG=\"Userware/Watchdog\",\"1\"\r");
				com.galsatia.misc.Watchdog.start(300);
			}catch(Exception e){
				Diagnostics.System_out_println("Exception found in set_sw_wd: "+e.toString()+"\r");
			}
		}catch(Throwable t){
		}
	}	
}
