/*
 * Stand-in: the module's connection layer, as a MicroEmulator plug-in (--impl standin.Plugin).
 */
package standin;

public class Plugin {
	public static void quit() {
	}
}
