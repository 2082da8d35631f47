/*
 * These tests check each console command by feeding a line to the shared canvas through Host.run
 * and reading back the note left on that line once a new prompt appears. An empty note means
 * success, and any other text is an error report. Some checks also read the prompt's value or
 * files under the drive directories. Every test shares one canvas, current drive and current
 * directory, so tests that change them change them back.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Name order: the start test reads the banner before cls clears the screen.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest {
	@Test
	public void bannerAndPromptAtStart() throws Exception {
		TerminalCanvas c = Host.canvas();
		// Each screen line is an Item whose value is its shown text: the banner first and the
		// prompt second.
		assertEquals("DROS 0.1\n(c)Sample Dev 2005,2006", ((Item) c.lines.elementAt(0)).getValue());
		assertEquals("C:/>", ((Item) c.lines.elementAt(1)).getValue());
	}

	@Test
	public void helpListsCommands() throws Exception {
		String help = Host.run("help");
		assertTrue(help, help.startsWith("DROS 0.1\n"));
		assertTrue(help, help.indexOf("mkdir: Make directory") > 0);
	}

	@Test
	public void dirListsFiles() throws Exception {
		Host.write("listed.txt", "x");
		// Wrapping the listing in line breaks lets a name on the first or last line still match as
		// a whole line.
		assertTrue(("\n" + Host.run("dir") + "\n").indexOf("\nlisted.txt\n") >= 0);
	}

	@Test
	public void copyCopiesAndReportsAMissingSource() throws Exception {
		Host.write("from.txt", "copied text");
		// Success leaves an empty note; a missing source leaves a nonempty error text.
		assertEquals("", Host.run("copy from.txt to.txt"));
		assertEquals("copied text", Host.run("pf to.txt"));
		assertTrue(Host.run("copy nothere.txt to2.txt").length() > 0);
	}

	@Test
	public void cdEntersAndLeavesADirectory() throws Exception {
		assertEquals("", Host.run("mkdir sub"));
		new File(Host.drive("C"), "sub/inner.txt").createNewFile();
		assertEquals("", Host.run("cd sub"));
		// The prompt shows the current directory, ending in a slash.
		assertEquals("C:/sub/>", prompt());
		assertEquals("inner.txt", Host.run("dir"));
		Host.run("cd ..");
		assertEquals("C:/>", prompt());
		// A missing directory gives an error and leaves the prompt where it was.
		assertTrue(Host.run("cd nothere").length() > 0);
		assertEquals("C:/>", prompt());
	}

	@Test
	public void moveMovesAFile() throws Exception {
		File from = Host.write("a.txt", "moved");
		assertEquals("", Host.run("move a.txt b.txt"));
		assertFalse(from.exists());
		assertEquals("moved", Host.run("pf b.txt"));
	}

	@Test
	public void delDeletes() throws Exception {
		File f = Host.write("gone.txt", "x");
		assertEquals("", Host.run("del gone.txt"));
		assertFalse(f.exists());
	}

	@Test
	public void mkdirMakesADirectory() throws Exception {
		assertEquals("", Host.run("mkdir made"));
		assertTrue(new File(Host.drive("C"), "made").isDirectory());
	}

	@Test
	public void pfPrintsAFile() throws Exception {
		Host.write("print.txt", "line one\nline two");
		assertEquals("line one\nline two", Host.run("pf print.txt"));
	}

	@Test
	public void clsClearsTheScreen() throws Exception {
		Host.run("help");
		Host.run("cls");
		TerminalCanvas c = Host.canvas();
		// After cls only the fresh prompt is left.
		assertEquals(1, c.lines.size());
		assertEquals("C:/>", ((Item) c.lines.elementAt(0)).getValue());
	}

	@Test
	public void dialNeedsANumber() throws Exception {
		// With a number dial succeeds silently; without one it reports an error.
		assertEquals("", Host.run("dial 123"));
		assertTrue(Host.run("dial").length() > 0);
	}

	@Test
	public void driveLetterChangesDrive() throws Exception {
		new File(Host.drive("E"), "one.txt").createNewFile();
		// A bare drive letter switches drives, and lower case is accepted. The switch back to c
		// keeps later tests on C:.
		Host.run("e");
		assertEquals("E:/>", prompt());
		assertEquals("one.txt", Host.run("dir"));
		Host.run("c");
		assertEquals("C:/>", prompt());
	}

	@Test
	public void batchFileRunsEachLine() throws Exception {
		Host.write("src.txt", "batch");
		Host.write("job.bat", "copy src.txt dst.txt\npf dst.txt");
		// Each batch line's result is followed by a line break; copy's result is empty, which
		// gives the leading break.
		assertEquals("\nbatch\n", Host.run("job.bat"));
	}

	@Test
	public void runStartsABasicProgram() throws Exception {
		Host.write("w.bas", "a = 6 * 7\nfopen \"C:/w.dat\"\nfprint \"answer\",a\nfclose\n");
		// run reports success before the program finishes, so the output file is polled for.
		assertEquals("Ran w.bas successfully", Host.run("run w.bas"));
		final File out = new File(Host.drive("C"), "w.dat");
		// writeUTF of "answer" takes a two-byte length plus 6 bytes, and a long takes 8, giving 16
		// in all.
		Host.waitFor(() -> out.length() == 16);
		DataInputStream in = new DataInputStream(new FileInputStream(out));
		assertEquals("answer", in.readUTF());
		assertEquals(42, in.readLong());
		in.close();
	}

	private static String prompt() throws Exception {
		// The canvas's last line is always the live prompt.
		return ((Item) Host.canvas().lines.lastElement()).getValue();
	}
}
