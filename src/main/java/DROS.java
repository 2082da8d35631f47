/*
 * MIDlet entry point that builds the terminal canvas, stores itself in a static instance that
 * other classes reach through, and shows the canvas when started. Static helpers send messages and
 * exceptions to the error alert with 2 and 10 second timeouts, and exit clears the instance after
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DROS extends MIDlet {
	TerminalCanvas canvas;
	ErrorAlert errorAlert = new ErrorAlert();
	static DROS instance;

	public DROS() {
		super();
		instance = this;
		canvas = new TerminalCanvas();
		errorAlert.setDisplay(Display.getDisplay(this));
	}

	public void destroyApp(boolean unconditional) {

	}

	public static String getVersion() {
		String version = null;
		try {
			version = instance.getAppProperty("MIDlet-Version");
		}
		catch(Exception ex) {

		}

		// A missing property, or a lookup that throws (for example because instance is already
		// null after exit), falls back to "0.1".
		if (version == null)
			return "0.1";

		return version;
	}
	public void pauseApp() {

	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void showScreen(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}

	public void showCanvas() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public static void showMessage(String message) {
		ErrorAlert.showAlert(message, 2000);
	}

	public static void showError(Exception ex) {
		ErrorAlert.showAlert(ex.toString(), 10000);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}
}
