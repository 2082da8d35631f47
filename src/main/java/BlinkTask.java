/*
 * Timer task that repaints the terminal canvas and then flips its cursor visibility on each tick.
 */
import java.util.TimerTask;

class BlinkTask extends TimerTask {
    private final TerminalCanvas canvas;

    BlinkTask(TerminalCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
        canvas.cursorVisible = !canvas.cursorVisible;
    }
}
