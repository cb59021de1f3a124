/*
 * Besides the start test, this class holds the static helpers that the other app tests share.
 * context, idle and launch give the application, a drained main looper and a fully started
 * activity. tapRead and waitForRead drive a read to its end, and savedFiles and adapterIcon read
 * the outcome back. Most helpers finish by idling the main looper, because the app's reaction to
 * clicks, broadcasts and reader reports runs there. Every System property that start reads is
 * optional.
 */
package ads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standins.MeterStandIn;
import standins.UsbAdapter;

/**
 * The start: runs the app as Android does (ToolboxApp from the manifest, then MainActivity),
 * plugs the chosen adapter stand-in with the chosen meter stand-in, taps what a user taps and
 * prints what the screen shows, the saved file and the notifications; saves a PNG of the screen.
 * Properties (see README): meter, adapter, plug, permission, hourly, png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task queued on the main looper, so broadcasts, posted UI updates and reader
     * reports take effect before the caller checks anything.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a new activity and drives it through create, start and resume.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps Read and answers the storage permission request, if the app makes one. */
    static void tapRead(MainActivity a, boolean allowStorage) {
        a.buttonRead.performClick();
        // Only a read that actually requested a permission gets an answer. The answer is delivered
        // straight to the activity with the grant or denial chosen by allowStorage.
        if (shadowOf(a).getLastRequestedPermission() != null) {
            a.onRequestPermissionsResult(MainActivity.REQUEST_CODE_ASK_RW_PERMISSIONS,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {allowStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        idle();
    }

    /** Idles the UI thread until the reader has reported its end. */
    static void waitForRead() throws InterruptedException {
        // Polls for up to 300000 ms (five minutes) until the reader clears mSPTReader. Idling
        // every 20 ms lets the main looper run whatever the reader thread posts. On timeout the
        // method returns without failing, and the caller's checks then fail instead.
        long end = System.currentTimeMillis() + 300_000;
        while (ToolboxApp.instance.mSPTReader != null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // A final idle runs what was posted by the last report.
        idle();
    }

    /** The files that reads saved under the app's folder. */
    static File[] savedFiles() {
        // The app folder sits on external storage under the name given by the app_directory
        // string.
        File appDir = new File(Environment.getExternalStorageDirectory(), context().getString(ru.norvolin.logika.ads.R.string.app_directory));
        File[] days = appDir.listFiles();
        // Only the files of the first entry in the app folder are returned. A missing or empty
        // folder gives an empty array rather than null.
        return days == null || days.length == 0 ? new File[0] : days[0].listFiles();
    }

    static String adapterIcon(MainActivity a) {
        // "-" means the options menu is not built yet; any icon other than ic_serial_ok counts as
        // "not found".
        return a.usbSerialMenuItem == null ? "-" : shadowOf(a.usbSerialMenuItem.getIcon()).getCreatedFromResId()
                == ru.norvolin.logika.ads.R.drawable.ic_serial_ok ? "ok" : "not found";
    }

    static void sendUsbBroadcast(String action, UsbDevice device, boolean granted) {
        // Both extras are always added, and the receivers run during the idle that follows.
        context().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    @Test
    public void start() throws Exception {
        String memory = System.getProperty("meter");
        // meter is a path to a UTF-8 memory script. adapter defaults to ftdi when a meter is given
        // and to none otherwise. "cdc" selects the SPT940 device, and any other value means no
        // device.
        String adapter = System.getProperty("adapter", memory == null ? "none" : "ftdi");
        // plug=attach plugs the device only after launch and sends the attach broadcast.
        // permission=ask plugs it without USB permission at first.
        boolean attachLater = "attach".equals(System.getProperty("plug"));
        boolean permitted = !"ask".equals(System.getProperty("permission"));
        UsbDevice device = adapter.equals("cdc") ? UsbAdapter.spt940() : adapter.equals("ftdi") ? UsbAdapter.ftdi() : null;
        MeterStandIn meter = memory == null ? null
                : new MeterStandIn(new String(Files.readAllBytes(Paths.get(memory)), StandardCharsets.UTF_8));

        // Plugging before launch lets the app find the device at start-up instead of through a
        // broadcast.
        if (device != null && !attachLater) UsbAdapter.plug(context(), device, meter, permitted);
        MainActivity a = launch();
        if (device != null && attachLater) {
            UsbAdapter.plug(context(), device, meter, permitted);
            sendUsbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        }
        if (device != null && !permitted) {
            // Prints whether the app created the permission PendingIntent, then grants permission
            // on the host and sends the grant broadcast.
            System.out.println("USB permission asked: " + (PendingIntent.getBroadcast(context(), 0,
                    new Intent(ToolboxApp.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE) != null) + "; granting it");
            UsbAdapter.plug(context(), device, meter, true);
            sendUsbBroadcast(ToolboxApp.ACTION_USB_PERMISSION, device, true);
        }
        // Boolean.getBoolean is true only when the hourly property equals "true", ignoring case.
        if (Boolean.getBoolean("hourly")) a.switchALL.performClick();
        // A read is only attempted when an adapter exists; otherwise only the idle screen is
        // printed.
        if (device != null) {
            tapRead(a, true);
            waitForRead();
        }

        System.out.println("== screen");
        System.out.println("title: " + a.getSupportActionBar().getTitle() + "; adapter icon: " + adapterIcon(a));
        System.out.println("switch: " + a.switchALL.getText() + " " + (a.switchALL.isChecked() ? "on" : "off"));
        System.out.println("button: " + a.buttonRead.getText().toString().replace('\n', ' '));
        if (ShadowToast.shownToastCount() > 0) System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== log\n" + a.textView.getText());
        System.out.println("== files");
        for (File f : savedFiles()) System.out.println(f + " (" + f.length() + " bytes)");
        System.out.println("== notifications");
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        View decor = a.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size; NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The PNG goes to the png property, or to target/screen.png by default; the folder must
        // already exist for the stream to open.
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png);
    }
}
