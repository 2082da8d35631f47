/*
 * First-in first-out queue shared between threads: push appends an item and wakes one waiter,
 * while pop blocks while the queue is empty and returns null if its wait throws.
 */
import java.util.Vector;

public class MessageQueue
{
    Vector items = null;

    public MessageQueue() {
        items = new Vector();
    }

    public synchronized void push(Object item) {
        items.addElement(item);
        notify();
    }

    public synchronized Object pop() {

        try
        {
            while (items.isEmpty()) {
                wait();
            }
            Object item = items.firstElement();
            items.removeElementAt(0);
            return item;
        }
        catch(Exception ex)
        {
        }
        return null;
    }
}
