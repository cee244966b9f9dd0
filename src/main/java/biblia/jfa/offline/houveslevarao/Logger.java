package biblia.jfa.offline.houveslevarao;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's error events to Android's log.
 */
public class Logger
{
    public static final Logger INSTANCE = new Logger();

    /**
     * Logs an event
     *
     * @param   ctx         context of the event
     * @param   tag         where it happened
     * @param   event       what was being done
     * @param   message     what went wrong
     */
    public void log(Context ctx, String tag, String event, String message)
    {
        Log.e(tag, event + ": " + message);
    }
}
