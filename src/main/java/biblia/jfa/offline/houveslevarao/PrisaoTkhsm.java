package biblia.jfa.offline.houveslevarao;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's error events to Android's log.
 */
public class PrisaoTkhsm
{
    public static final PrisaoTkhsm lsoproCultiv = new PrisaoTkhsm();

    /**
     * Logs an event
     *
     * @param   ctx         context of the event
     * @param   tag         where it happened
     * @param   event       what was being done
     * @param   message     what went wrong
     */
    public void btereiSaulo(Context ctx, String tag, String event, String message)
    {
        Log.e(tag, event + ": " + message);
    }
}
