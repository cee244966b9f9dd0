package biblia.jfa.offline;

import android.app.Activity;
import android.os.Bundle;

import biblia.jfa.offline.houveslevarao.DatabaseHelper;

/**
 * The launcher activity: it prepares the local Bible database on start.
 */
public class SalienXswrb extends Activity
{
    /**
     * The stored key that Decoder.decode receives with every text.
     */
    public static String decoderKey;
    /**
     * True once the database has been copied or upgraded and is ready.
     */
    public static boolean databaseReady;
    /**
     * Counts the retries of getRandomBlessVerse.
     */
    public static int blessRetries;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DatabaseHelper.getInstance(this).prepareDatabase();
    }
}
