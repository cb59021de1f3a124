/*
 * Checks the main screen right after a normal start: the app class, the views, the hidden spinner,
 * the Read caption for daily data, and the "not found" adapter icon. It also checks that the
 * all-data switch changes the Read caption and changes it back, and that the About menu entry
 * opens a dialog containing the build's version name.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.norvolin.logika.ads.BuildConfig;
import ru.norvolin.logika.ads.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() drives the activity through create, start and resume, so the options menu and its
     * usbSerialMenuItem already exist when the test looks.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheScreenWithTheDailyCaption() {
        MainActivity a = start();
        assertTrue(a.getApplication() instanceof ToolboxApp);
        assertNotNull(a.findViewById(R.id.scrollView));
        assertNotNull(a.textView);
        assertEquals(View.GONE, a.spinner.getVisibility());
        assertEquals("Считать данные прибора\n(суточные)", a.buttonRead.getText().toString());
        assertNotNull(a.usbSerialMenuItem);
        // The icon is compared by the drawable resource it was created from; ic_serial_notfound
        // means no adapter is present at start.
        assertEquals(R.drawable.ic_serial_notfound, shadowOf(a.usbSerialMenuItem.getIcon()).getCreatedFromResId());
    }

    @Test
    public void switchFlipsTheCaptionBothWays() {
        MainActivity a = start();
        a.switchALL.performClick();
        assertEquals("Считать данные прибора\n(часовые+суточные)", a.buttonRead.getText().toString());
        // A second click must restore the daily caption, so the switch toggles rather than only
        // setting the hourly mode.
        a.switchALL.performClick();
        assertEquals("Считать данные прибора\n(суточные)", a.buttonRead.getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity a = start();
        // The click goes through the activity's menu handling, and the dialog is then fetched as
        // the latest one shown.
        shadowOf(a).clickMenuItem(R.id.action_about);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TextView msg = d.findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains(BuildConfig.VERSION_NAME));
    }
}
