/**
 * Receiver for incoming text messages and for notice that their source has closed.
 */
public interface Callback
{
    public void onMessage(String text);
    public void onClose();
}
