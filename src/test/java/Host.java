import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts DROS once per test JVM in MicroEmulator's headless host, with the drives C: and E: in a
 * temporary file-system root, and runs console commands the way the Input form does.
 */
class Host {
	static File home;

	static synchronized TerminalCanvas canvas() throws Exception {
		if (home == null) {
			home = File.createTempFile("dros", "home");
			home.delete();
			drive("C").mkdirs();
			drive("E").mkdirs();
			System.setProperty("user.home", home.getPath());
		}
		if (DROS.instance == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--impl", "ChangeDirFileSystem", "DROS" });
		}
		waitFor(() -> DROS.instance != null && DROS.instance.canvas.dispatcher.drives.size() == 2);
		return DROS.instance.canvas;
	}

	static File drive(String name) {
		return new File(home, ".microemulator/filesystem/" + name + ":");
	}

	static File write(String path, String text) throws Exception {
		File f = new File(drive("C"), path);
		FileOutputStream os = new FileOutputStream(f);
		os.write(text.getBytes("ISO-8859-1"));
		os.close();
		return f;
	}

	/** Runs a command line and returns its result, the note left on the line it was typed on. */
	static String run(String line) throws Exception {
		final TerminalCanvas c = canvas();
		final Item item = (Item) c.lines.lastElement();
		c.onMessage(line);
		waitFor(() -> c.lines.lastElement() != item);
		return item.getNote();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
