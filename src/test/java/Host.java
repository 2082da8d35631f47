import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts DROS once per test JVM in MicroEmulator's headless host, with the drives C: and E: in a
 * temporary file-system root, and runs console commands the way the Input form does.
 */
class Host {
	/**
	 * nanoTime gives each JVM a fresh root, so tests never see files from an earlier run.
	 */
	static final File home = new File(System.getProperty("java.io.tmpdir"), "dros" + System.nanoTime());

	static {
		drive("C").mkdirs();
		drive("E").mkdirs();
		// The emulator places its file system under user.home, so this must be set before it
		// starts.
		System.setProperty("user.home", home.getPath());
	}

	static synchronized TerminalCanvas canvas() throws Exception {
		if (DROS.instance == null) {
			// Runs again after exit clears DROS.instance. synchronized keeps two callers from
			// starting two emulators.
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

	/** Runs a command line as the Input form does and returns its result. */
	static String run(String line) throws Exception {
		return after(() -> canvas().onMessage(line));
	}

	/** Does a step that runs the prompt line, and returns the result left as the line's note. */
	static String after(Step step) throws Exception {
		final TerminalCanvas c = canvas();
		// Taken before the step: the result ends up as this item's note once a new prompt line is
		// appended.
		final Item item = (Item) c.lines.lastElement();
		step.run();
		waitFor(() -> c.lines.lastElement() != item);
		return item.getNote();
	}

	interface Step {
		void run() throws Exception;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
