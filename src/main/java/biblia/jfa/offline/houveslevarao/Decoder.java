package biblia.jfa.offline.houveslevarao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's preferences and the text that the database stores.
 */
public class Decoder
{
    public static final Decoder INSTANCE = new Decoder();

    /**
     * Gets the app's preferences
     *
     * @param   ctx         context
     * @return  prefs       the app's default shared preferences
     */
    public SharedPreferences getPrefs(Context ctx)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Stand-in: stored text would be decoded here with the key. No decoder is written, so the
     * stored text is handed back as it is.
     *
     * @param   text        stored text
     * @param   key         stored key
     * @return  String      the text
     */
    public String decode(String text, String key)
    {
        return text;
    }

    /**
     * Turns a stored date into one for display in the device's locale
     *
     * @param   date        date as yyyy-MM-dd HH:mm:ss
     * @return  String      date for display, or the stored text if it is not such a date
     */
    public String formatDate(String date)
    {
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
