/**
 * A pair of a type code and a payload, passed through a MessageQueue. release drops the payload.
 */
public class Message
{
    private Object payload;
    private int type;

    public Message(int type, Object payload)
    {
        this.type = type;
        this.payload = payload;
    }

    public Object getPayload()
    {
        return payload;
    }

    public int getType()
    {
        return type;
    }

    public void release()
    {
        payload = null;
    }
}
