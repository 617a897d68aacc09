package standin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.microemu.app.Headless;

// starts the module in this JVM the way ./run does, on a fresh device folder; gives its flash A:
public class Module {
	public static File start(String config) throws Exception {
		Console.testing = true;
		File home = Files.createTempDirectory("device").toFile();
		// A: is the emulator's flash under the new home folder; the config must be in A:/doc
		// before start.
		File a = new File(home, ".microemulator/filesystem/A:");
		a.mkdirs();
		if (config != null) {
			new File(a, "doc").mkdirs();
			Files.copy(new File(config).toPath(), new File(a, "doc/config.ccf").toPath());
		}
		// Set before Headless.main, so the emulator finds its file system in the fresh folder.
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				"--impl", "standin.Plugin", "main.IMlet" });
		// Up to 2 minutes for the module to print Running.
		assertNotNull(Console.await("Running", 120000), "the module starts");
		return a;
	}

	// the text of a file once it holds text, waiting up to 60 s
	public static String file(File file, String text) throws Exception {
		String content = "";
		// Checks once a second, 60 times at most; a missing file counts as empty.
		for (int i = 0; i < 60 && content.indexOf(text) < 0; i++) {
			Thread.sleep(1000);
			// ISO-8859-1 maps each byte to one char, so any file content can be searched.
			content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "ISO-8859-1") : "";
		}
		assertTrue(content.indexOf(text) >= 0, file + ": " + content);
		return content;
	}

	// types a line and waits for an output line holding text
	public static String answer(String line, String text) {
		Console.clear();
		Console.type(line);
		return Console.await(text, 15000);
	}
}
