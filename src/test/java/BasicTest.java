/*
 * These tests run BASIC programs through the interpreter started on the console's canvas and check
 * what each program leaves behind: numeric and string variables, the text it printed, the pixels
 * it paints, files it wrote, and which screen is current. Most tests build a Program and block in
 * finish until the interpreter thread ends. Tests for input, getkey and back instead act on the
 * program while its thread still runs. They share the emulator's one display and the static shown
 * form.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BasicTest {
	/**
	 * A program started as the editor starts it, that tells when its interpreter thread ends. It is
	 * not made the current screen, so that only the test paints its shapes.
	 */
	static class Program extends BasicProgram {
		/**
		 * Volatile, so the test thread polling in finish sees the write made by the interpreter
		 * thread.
		 */
		volatile boolean done;

		Program(String source) throws Exception {
			super(Host.canvas(), source);
			// execute starts the interpreter thread, and its run override sets done once the
			// program ends.
			execute();
		}

		public void run() {
			super.run();
			done = true;
		}

		Program finish() throws Exception {
			// Host.waitFor polls every 20 ms and fails with "timed out" after 30 seconds.
			Host.waitFor(() -> done);
			return this;
		}

		String output() throws Exception {
			// outputBuffer is private to BasicProgram, so reflection reads it; it holds what print
			// and error reports left.
			Field f = BasicProgram.class.getDeclaredField("outputBuffer");
			f.setAccessible(true);
			return f.get(this).toString();
		}

		long var(char name) {
			// Variables are indexed by letter from 'a' as 0, so var('s') reads slot 18.
			return numVars[name - 'a'];
		}

		String string(char name) {
			return stringVars[name - 'a'];
		}
	}

	static Program run(String source) throws Exception {
		return new Program(source).finish();
	}

	@Test
	public void assignmentsAndExpressions() throws Exception {
		// The expected values fix precedence: 2+3*4 is 14; 2^3^2 is 512, so ^ groups from the
		// right (2^9, not 8^2 = 64); -2^2 is 4, so unary minus binds first; -7%3 is -1, taking the
		// dividend's sign; 10-3-2 is 5, so subtraction groups from the left.
		Program p = run("a = 2 + 3 * 4\nb = 2 ^ 3 ^ 2\nc = -2 ^ 2\nd = -7 % 3\ne = (2 + 3) * 4\nf = 10 - 3 - 2\ns$ = \"text\"\n");
		assertEquals(14, p.var('a'));
		assertEquals(512, p.var('b'));
		assertEquals(4, p.var('c'));
		assertEquals(-1, p.var('d'));
		assertEquals(20, p.var('e'));
		assertEquals(5, p.var('f'));
		assertEquals("text", p.string('s'));
		// A last line without a trailing line break still runs.
		assertEquals(12, run("a = 12").var('a'));
	}

	@Test
	public void printTabsAndEndsLines() throws Exception {
		// The expected text shows ';' padding "ab" out to eight columns before 12, the first two
		// prints running together as "123", and one line break before "x". The second case shows
		// that a bare print adds nothing.
		assertEquals("ab      123\nx", run("print \"ab\";12\nprint 3,\nprint \"x\"\n").output());
		assertEquals("x", run("print\nprint \"x\"\n").output());
	}

	@Test
	public void ifThenComparesNumbersAndStrings() throws Exception {
		// Unassigned variables read as 0, so c and f staying 0 shows their then parts were
		// skipped. '=' after if compares; it does not assign.
		Program p = run("a = 5\nif a > 3 then b = 1\nif a < 3 then c = 1\nif a = 5 then d = 1\ns$ = \"x\"\nif s$ = \"x\" then e = 1\nif s$ = \"y\" then f = 1\n");
		assertEquals(1, p.var('b'));
		assertEquals(0, p.var('c'));
		assertEquals(1, p.var('d'));
		assertEquals(1, p.var('e'));
		assertEquals(0, p.var('f'));
	}

	@Test
	public void forNextSumsAndSkipsALoopPastItsLimit() throws Exception {
		// s starts at 0, and 1+2+…+10 is 55. The loop from 5 to 1 starts past its limit, so its
		// body never runs, and c = 1 shows that execution carries on after its next.
		Program p = run("for i = 1 to 10\ns = s + i\nnext\nfor j = 5 to 1\nb = b + 1\nnext\nc = 1\n");
		assertEquals(55, p.var('s'));
		assertEquals(0, p.var('b'));
		assertEquals(1, p.var('c'));
	}

	@Test
	public void gotoGosubReturnAndExit() throws Exception {
		// A leading number labels a line. goto 20 skips c = 1, gosub 30 sets f to 7, return
		// resumes at g = f, and exit stops before h = 1.
		Program p = run("goto 20\nc = 1\n20 gosub 30\ng = f\nexit\nh = 1\n30 f = 7\nreturn\n");
		assertEquals(0, p.var('c'));
		assertEquals(7, p.var('g'));
		assertEquals(0, p.var('h'));
	}

	@Test
	public void inputTakesAStringThenANumber() throws Exception {
		// Started without finish, because the program waits on each input until enter answers the
		// form.
		Program p = new Program("input \"name\", n$\ninput k\n");
		enter("bob");
		enter("42");
		p.finish();
		assertEquals("bob", p.string('n'));
		assertEquals(42, p.var('k'));
	}

	/**
	 * The last form answered, so that enter waits for a new form and does not answer the same one
	 * twice.
	 */
	private static CommandInputForm shown;

	private static void enter(String text) throws Exception {
		final Display display = Display.getDisplay(DROS.instance);
		Host.waitFor(() -> display.getCurrent() instanceof CommandInputForm && display.getCurrent() != shown);
		shown = (CommandInputForm) display.getCurrent();
		shown.input.setString(text);
		// Presses the form's enter command, as a user would, handing the text to the waiting
		// input.
		shown.commandAction(shown.enterCommand, shown);
	}

	@Test
	public void clsTimeAndWait() throws Exception {
		long before = System.currentTimeMillis();
		Program p = run("print \"gone\"\ncls\nprint \"kept\"\ntime a\nwait 50\ntime b\n");
		// cls drops "gone" from the output, so only text printed after it is kept.
		assertEquals("kept", p.output());
		// time stores a millisecond clock reading no earlier than the test's start, and wait 50
		// puts at least 50 ms between the two readings.
		assertTrue(p.var('a') >= before);
		assertTrue(p.var('b') - p.var('a') >= 50);
	}

	@Test
	public void getkeyReadsTheKeyPressed() throws Exception {
		// The program loops on label 10 until getkey reads a nonzero key, so it ends whether the
		// key arrives before or after the loop starts.
		Program p = new Program("10 getkey k\nif k = 0 then goto 10\n");
		p.keyPressed(Canvas.KEY_NUM5);
		assertEquals(Canvas.KEY_NUM5, p.finish().var('k'));
	}

	@Test
	public void graphicsDrawShapesAndSprites() throws Exception {
		// A 2×2 image with only its top-left pixel green, saved as C:/s.png for loadsprite.
		BufferedImage png = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		png.setRGB(0, 0, 0x00ff00);
		ImageIO.write(png, "png", new File(Host.drive("C"), "s.png"));
		Program p = new Program("graphicsmode\nsetcolour 255,0,0\nfillbox 10,10,20,20\nsetcolour 0,0,255\n"
				+ "drawline 0,0,5,0\nfillcircle 40,0,10,10\nloadsprite 1,\"C:/s.png\"\ndrawsprite 30,30,1\n");
		p.finish();
		// The program is never the current screen, so the test paints it into its own 64×64 image.
		Image image = Image.createImage(64, 64);
		p.paint(image.getGraphics());
		// 15,15 lies inside the red box; 3,0 lies on the blue line from 0,0 to 5,0; 45,5 is the
		// middle of the 10×10 area at 40,0 that fillcircle fills; 30,30 is the sprite's green
		// corner.
		assertEquals(0xff0000, rgb(image, 15, 15));
		assertEquals(0x0000ff, rgb(image, 3, 0));
		assertEquals(0x0000ff, rgb(image, 45, 5));
		assertEquals(0x00ff00, rgb(image, 30, 30));
	}

	private static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so only the RGB values are compared.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void filesWriteAndReadBack() throws Exception {
		// finput reads the values back in the order and types fprint wrote them, and -3 shows that
		// negative numbers come back intact.
		Program p = run("fopen \"C:/f.dat\"\nfprint \"hello\",12,-3\nfclose\nfopen \"C:/f.dat\"\nfinput s$,a,b\nfclose\n");
		assertEquals("hello", p.string('s'));
		assertEquals(12, p.var('a'));
		assertEquals(-3, p.var('b'));
	}

	@Test
	public void stringStatements() throws Exception {
		// concat changes a$ in place. substr 1,3 yields "el", from index 1 up to but not including
		// 3. indexof finds "wor" at zero-based 6. length counts all 11 characters.
		Program p = run("a$ = \"hello\"\nconcat a$,\" world\"\nsubstr 1,3,b$,a$\nindexof a$,\"wor\",i\nlength a$,l\n");
		assertEquals("hello world", p.string('a'));
		assertEquals("el", p.string('b'));
		assertEquals(6, p.var('i'));
		assertEquals(11, p.var('l'));
	}

	@Test
	public void vectorStatements() throws Exception {
		Program p = run("vaddelement 0,\"x\"\nvaddelement 0,5\nvsize 0,n\nvgetelement 0,0,a$\nvgetelement 0,1,v\n"
				+ "vdelelement 0,0\nvsize 0,m\nvclear 0\nvsize 0,q\n");
		assertEquals(2, p.var('n'));
		assertEquals("x", p.string('a'));
		assertEquals(5, p.var('v'));
		assertEquals(1, p.var('m'));
		assertTrue(p.output(), p.output().endsWith("At line:8 Exception:Null pointer"));
	}

	@Test
	public void backStopsTheProgramAndReturns() throws Exception {
		Program p = new Program("10 goto 10\n");
		// back, sent from the test thread, stops the endless loop and makes the console canvas
		// current again.
		p.commandAction(p.backCommand, p);
		p.finish();
		assertSame(DROS.instance.canvas, Display.getDisplay(DROS.instance).getCurrent());
	}

	@Test
	public void errorsEndTheProgram() throws Exception {
		// Errors end the program, name the zero-based line, and also appear as an Alert.
		assertEquals("At line:0 Exception:Undefined label", run("goto 99\n").output());
		final Display display = Display.getDisplay(DROS.instance);
		Host.waitFor(() -> display.getCurrent() instanceof Alert
				&& ((Alert) display.getCurrent()).getString().endsWith("At line:0 Exception:Undefined label"));
		assertEquals("At line:0 Exception:RETURN without GOSUB", run("return\n").output());
		assertEquals("At line:0 Exception:NEXT without FOR", run("next\n").output());
		StringBuffer nested = new StringBuffer();
		for (int i = 0; i < 26; i++)
			nested.append("for a = 1 to 1\n");
		assertEquals("At line:25 Exception:Too many nested FOR loops", run(nested + "next\n").output());
	}
}
