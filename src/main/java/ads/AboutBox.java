/*
 * Shows a modal About dialog titled with the app-name string resource, whose message is the
 * build's version name, with one OK button that only closes it.
 */
package ads;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import ru.norvolin.logika.ads.BuildConfig;
import ru.norvolin.logika.ads.R;

/**
 * The About dialog: the app's name and version.
 */
public class AboutBox {
    public static void Show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("версия " + BuildConfig.VERSION_NAME)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
