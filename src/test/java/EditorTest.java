/*
 * These tests cover the file editor opened by the edit command: loading text, saving it, running
 * it as BASIC, and showing load and save failures as alerts. Each test opens the editor through
 * the console and waits for its text to arrive, because the screen appears before the load
 * completes. It then acts through commandAction as the softkeys would. Finally it backs out, so
 * that later tests find the console current.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class EditorTest {
	private static FileEditorBox edit(String name) throws Exception {
		// edit reports success before the editor becomes current, hence the wait.
		assertEquals("Successfully ran editor", Host.run("edit " + name));
		final Display display = Display.getDisplay(DROS.instance);
		Host.waitFor(() -> display.getCurrent() instanceof FileEditorBox);
		return (FileEditorBox) display.getCurrent();
	}

	@Test
	public void editShowsTheFileWithoutCarriageReturns() throws Exception {
		Host.write("e.txt", "first\r\nsecond");
		final FileEditorBox editor = edit("e.txt");
		// Loading removes the carriage return of a CRLF pair.
		Host.waitFor(() -> editor.getString().equals("first\nsecond"));
		editor.commandAction(editor.backCommand, editor);
	}

	@Test
	public void saveWritesTheTextAndBackReturns() throws Exception {
		// The old text is longer than the new one, so the check below proves the file is truncated
		// and not only overwritten at the start.
		final File file = Host.write("s.txt", "old text that is longer");
		final FileEditorBox editor = edit("s.txt");
		Host.waitFor(() -> editor.getString().length() > 0);
		editor.setString("new text");
		editor.commandAction(editor.saveCommand, editor);
		final Display display = Display.getDisplay(DROS.instance);
		// A successful save shows an Alert reading "Saved".
		Host.waitFor(() -> display.getCurrent() instanceof Alert && "Saved".equals(((Alert) display.getCurrent()).getString()));
		assertEquals("new text", read(file));
		editor.commandAction(editor.backCommand, editor);
		Host.waitFor(() -> display.getCurrent() == DROS.instance.canvas);
	}

	@Test
	public void runStartsTheTextAsBasic() throws Exception {
		final String program = "fopen \"C:/r.txt\"\nfprint \"ran\"\nfclose\n";
		Host.write("r.bas", program);
		final FileEditorBox editor = edit("r.bas");
		Host.waitFor(() -> editor.getString().equals(program));
		editor.commandAction(editor.runCommand, editor);
		final File out = new File(Host.drive("C"), "r.txt");
		Host.waitFor(() -> out.length() == 5);
		// fprint writes a string as a two-byte length (0, 3) followed by "ran", which makes 5
		// bytes.
		assertEquals("\0\3ran", read(out));
	}

	@Test
	public void loadAndSaveErrorsAreShown() throws Exception {
		final File file = Host.write("gone.txt", "text");
		final FileEditorBox editor = edit("gone.txt");
		Host.waitFor(() -> editor.getString().equals("text"));
		// Replacing the file with a directory makes both the reload and the later save fail.
		file.delete();
		file.mkdir();
		editor.reload();
		final Display display = Display.getDisplay(DROS.instance);
		Host.waitFor(() -> display.getCurrent() instanceof Alert && ((Alert) display.getCurrent()).getString().contains("IOException"));
		// The error alert replaced the editor, so the editor is made current again before saving.
		display.setCurrent(editor);
		Host.waitFor(() -> display.getCurrent() == editor);
		editor.commandAction(editor.saveCommand, editor);
		Host.waitFor(() -> display.getCurrent() instanceof Alert && !"Saved".equals(((Alert) display.getCurrent()).getString()));
		editor.commandAction(editor.backCommand, editor);
	}

	private static String read(File file) throws Exception {
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(bytes);
		in.close();
		// ISO-8859-1 maps each byte to one character, so the length bytes read as \0 and \3.
		return new String(bytes, "ISO-8859-1");
	}
}
