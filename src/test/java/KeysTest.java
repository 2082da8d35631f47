/*
 * These tests drive the console canvas from its keypad and commands: multi-tap typing, deletion,
 * running a line, the input form, history, select-mode scrolling, full screen, help and exit. They
 * also cover a canvas built without file support. Keys go straight to keyPressed, and the typed
 * text is read from the name of the last Item. Results come back as that Item's note through
 * Host.after. All tests share the one canvas, and a test that depends on what is shown first
 * clears it with cls.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class KeysTest {
	private static String line(TerminalCanvas c) {
		// The typed text is the last Item's name, apart from the prompt held in its value.
		return ((Item) c.lines.lastElement()).getName();
	}

	private static void keys(TerminalCanvas c, int... codes) {
		for (int code : codes)
			c.keyPressed(code);
	}

	private static void typeDir(TerminalCanvas c) throws Exception {
		Host.run("cls");
		Host.write("keyed.txt", "x");
		// Multi-tap: one press of 3 gives d, three of 4 give i, three of 7 give r.
		keys(c, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7);
		assertEquals("dir", line(c));
	}

	@Test
	public void keypadTypesDeletesAndRuns() throws Exception {
		final TerminalCanvas c = Host.canvas();
		typeDir(c);
		// Pressing a different key commits the previous letter and starts a new one.
		c.keyPressed(Canvas.KEY_NUM2);
		assertEquals("dira", line(c));
		// LEFT deletes the last character.
		c.keyPressed(c.getKeyCode(Canvas.LEFT));
		assertEquals("dir", line(c));
		// FIRE runs the line, and Host.after returns its result once the new prompt appears.
		assertListed(Host.after(() -> c.keyPressed(c.getKeyCode(Canvas.FIRE))));
	}

	private static void assertListed(String listing) {
		assertTrue(listing, ("\n" + listing + "\n").indexOf("\nkeyed.txt\n") >= 0);
	}

	@Test
	public void enterAndBackspaceCommands() throws Exception {
		final TerminalCanvas c = Host.canvas();
		typeDir(c);
		c.keyPressed(Canvas.KEY_NUM2);
		c.commandAction(c.backspaceCommand, c);
		assertEquals("dir", line(c));
		assertListed(Host.after(() -> c.commandAction(c.enterCommand, c)));
	}

	@Test
	public void inputFormAppendsChoicesAndRunsOrGoesBack() throws Exception {
		final TerminalCanvas c = Host.canvas();
		// The file's name is chosen so that "pf q" only reaches it with the two selected options
		// appended.
		Host.write("q!&", "appended");
		typeDir(c);
		CommandInputForm form = input(c);
		assertEquals("dir", form.input.getString());
		form.input.setString("zzz");
		// back discards the form's edits and leaves the typed line unchanged.
		form.commandAction(form.backCommand, form);
		assertEquals("dir", line(c));

		final CommandInputForm run = input(c);
		run.input.setString("pf q");
		run.options.setSelectedIndex(4, true);
		run.options.setSelectedIndex(3, true);
		assertEquals("appended", Host.after(() -> run.commandAction(run.enterCommand, run)));
		c.keyPressed(Canvas.KEY_NUM2);
		// The prompt after the run starts empty, so 2 types a fresh "a".
		assertEquals("a", line(c));
	}

	private static CommandInputForm input(TerminalCanvas c) throws Exception {
		c.commandAction(c.inputCommand, c);
		final Display display = Display.getDisplay(DROS.instance);
		Host.waitFor(() -> display.getCurrent() instanceof CommandInputForm);
		return (CommandInputForm) display.getCurrent();
	}

	@Test
	public void historyUpAndDownWrap() throws Exception {
		TerminalCanvas c = Host.canvas();
		Host.run("cls");
		Host.run("help");
		Host.run("dir");
		// Up steps back from the newest command; down steps forward, gives an empty line past the
		// newest, and one more down wraps round to "help".
		int up = c.getKeyCode(Canvas.UP), down = c.getKeyCode(Canvas.DOWN);
		c.keyPressed(up);
		assertEquals("dir", line(c));
		c.keyPressed(up);
		assertEquals("help", line(c));
		c.keyPressed(down);
		assertEquals("dir", line(c));
		c.keyPressed(down);
		assertEquals("", line(c));
		c.keyPressed(down);
		assertEquals("help", line(c));
	}

	@Test
	public void selectModeScrollsOnlyAnOverflowingScreen() throws Exception {
		TerminalCanvas c = Host.canvas();
		Field scroll = TerminalCanvas.class.getDeclaredField("scrollOffset");
		scroll.setAccessible(true);
		int up = c.getKeyCode(Canvas.UP);
		Host.run("cls");
		// Star toggles select mode. With the cleared screen short, UP neither scrolls nor changes
		// the line.
		c.keyPressed(Canvas.KEY_STAR);
		paint(c);
		c.keyPressed(up);
		assertEquals(0, scroll.getInt(c));
		assertEquals("", line(c));
		c.keyPressed(Canvas.KEY_STAR);

		Host.run("help");
		c.keyPressed(Canvas.KEY_STAR);
		paint(c);
		c.keyPressed(up);
		c.keyPressed(up);
		// Once help overflows the screen, two UP presses scroll by twice the font height plus 2
		// pixels, and leaving select mode resets the offset to 0.
		assertEquals(2 * c.font.getHeight() + 2, scroll.getInt(c));
		c.keyPressed(Canvas.KEY_STAR);
		assertEquals(0, scroll.getInt(c));
	}

	private static void paint(TerminalCanvas c) {
		// Sets needsRedraw, then paints into an off-screen image of the canvas's size.
		c.needsRedraw = true;
		c.paint(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
	}

	@Test
	public void fullScreenTogglesModeAndLabel() throws Exception {
		TerminalCanvas c = Host.canvas();
		c.commandAction(c.fullScreenCommand, c);
		assertTrue(c.fullScreen);
		// The label names what the next press will do.
		assertEquals("Full Screen off", c.fullScreenCommand.getLabel());
		c.commandAction(c.fullScreenCommand, c);
		assertFalse(c.fullScreen);
		assertEquals("Full Screen On", c.fullScreenCommand.getLabel());
	}

	@Test
	public void helpCommandShowsHelp() throws Exception {
		final TerminalCanvas c = Host.canvas();
		assertTrue(Host.after(() -> c.commandAction(c.helpCommand, c)).startsWith("DROS 0.1\n"));
	}

	@Test
	public void exitEndsTheConsoleAndTheMidlet() throws Exception {
		TerminalCanvas c = Host.canvas();
		// exit clears DROS.instance at once, while the FileConsole thread ends later, so the count
		// is polled. Later calls to Host.canvas start a new instance.
		final int consoles = consoleThreads();
		c.commandAction(c.exitCommand, c);
		assertNull(DROS.instance);
		Host.waitFor(() -> consoleThreads() == consoles - 1);
	}

	private static int consoleThreads() {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("FileConsole") && frame.getMethodName().equals("run"))
					count++;
		return count;
	}

	@Test
	public void withoutFileSupportOnlyTheNoticeShows() throws Exception {
		Host.canvas();
		String property = "microedition.io.file.FileConnection.version";
		// Host.canvas runs first so the emulator has set this property. Clearing it makes the new
		// canvas see no file support, and the finally restores it for later canvases.
		String version = System.clearProperty(property);
		TerminalCanvas c;
		try {
			c = new TerminalCanvas();
		} finally {
			System.setProperty(property, version);
		}
		assertTrue(c.unsupported);
		assertTrue(((Item) c.lines.lastElement()).getValue().startsWith("Sorry but this phone is not supported."));
		// Keys and FIRE are ignored, so the line stays empty and only the notice and the prompt
		// line remain.
		keys(c, Canvas.KEY_NUM2, c.getKeyCode(Canvas.FIRE));
		assertEquals("", line(c));
		assertEquals(2, c.lines.size());
	}
}
