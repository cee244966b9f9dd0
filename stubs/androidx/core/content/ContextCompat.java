// Stand-in for androidx.core's ContextCompat, which no registry reached here serves: getColor alone.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat
{
    public static int getColor(Context context, int id)
    {
        return context.getColor(id);
    }
}
