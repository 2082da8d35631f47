/*
 * Shows error alerts through one lazily created static instance on a shared static display.
 * setDisplay must run before showAlert, which uses the stored display and, on each call, resets
 * the reused alert's timeout, title, text and type.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class ErrorAlert extends Alert
{
    private static Display display;               
    private static ErrorAlert instance = null;
        
    public ErrorAlert()
    {
        super("");
        setType(AlertType.ERROR);
        setTimeout(10000);
    }

    public static void setDisplay(Display d)
    {
        display = d;
    }

    public static void showAlert(String message, int time)
    {
        if (instance == null)
        {
            instance = new ErrorAlert();
        }
        instance.setTimeout(time);
        instance.setTitle("Error");
        instance.setString(message);
        instance.setType(AlertType.ERROR);

        display.setCurrent(instance);
    }
}
