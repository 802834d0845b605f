/*
 * Reads and writes one colour string. Each getInstance call builds a new wrapper over the same
 * preferences file, and "#075E54" is returned when nothing is saved.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The chat theme colour ("#RRGGBB"), kept in the "ColorPreferences" file under "color". */
public class ColorPreferences {
    private final SharedPreferences prefs;

    private ColorPreferences(Context context) {
        // The application context is used, so the wrapper holds no activity.
        prefs = context.getApplicationContext().getSharedPreferences("ColorPreferences", Context.MODE_PRIVATE);
    }

    public static ColorPreferences getInstance(Context context) {
        return new ColorPreferences(context);
    }

    public String getColor() {
        return prefs.getString("color", "#075E54");
    }

    public void saveColor(String color) {
        prefs.edit().putString("color", color).apply();
    }
}
