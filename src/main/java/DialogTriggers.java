/*
 * Shows level messages when the player passes set x positions. load reads, for each trigger, an x,
 * a 2-byte value that is skipped, a message id and a hint flag. Each update fires at most one
 * trigger: the first whose x lies strictly between Player2.x and Player2.x + 18. A flag of 0
 * queues the message as a hint only when NP.np.replics is 1, and any other flag opens the scroll
 * menu only when NP.np.hints is 1. The trigger is marked fired in both cases, so it never fires
 * again.
 */
import java.io.DataInputStream;

public final class DialogTriggers extends GameObject
{
    public short count;
    public int[] xs;
    public int[] messageIds;
    public byte[] isHint;
    public byte[] firedFlags;

    public DialogTriggers()
    {
        count = 0;
    }

    public final void release()
    {
        super.release();
        xs = null;
        messageIds = null;
        isHint = null;
        firedFlags = null;
    }

    public final void load(DataInputStream stream)
    {
        try
        {
            count = (short)stream.readUnsignedByte();

            if (count > 0)
            {
                xs = new int[count];
                messageIds = new int[count];
                isHint = new byte[count];
                firedFlags = new byte[count];

                for (int k = 0; k < count; ++k)
                {
                    xs[k] = stream.readUnsignedShort();
                    stream.readUnsignedShort();
                    messageIds[k] = stream.readUnsignedShort();
                    isHint[k] = (byte)stream.readUnsignedByte();
                    firedFlags[k] = 0;
                }
            }

            return;
        }
        catch (java.lang.Exception e)
        {
            return;
        }
    }

    public final int getType()
    {
        return 4;
    }

    public final void update()
    {
        int playerX = Player2.x;

        for (int k = 0; k < count; ++k)
            if (xs[k] < playerX + 18 && xs[k] > playerX && firedFlags[k] == 0)
            {
                if (isHint[k] == 0)
                {
                    if (NP.np.replics == 1)
                        LevelScreen.queueHint(messageIds[k]);
                }
                else if (NP.np.hints == 1)
                    LevelScreen.runScrollMenu(messageIds[k]);

                firedFlags[k] = 2;
                return;
            }
    }
}
