/**
 * Receives the result of each console command; a null result clears the screen.
 */
public interface EventSink
{
    public void newPrompt(String result);
}
