/*
 * Full reads driven through the UI. Each test plugs the FTDI adapter with a scripted meter,
 * launches the app, grants storage, taps Read and waits for the reader thread to end. It then
 * unpacks the single gzip file saved under the app folder and looks for expected byte sequences,
 * checks the notification, and checks the log. Other tests cover the failures: no meter,
 * unsupported meter, driver unavailable, cancel, and storage denied. The static helpers here are
 * also used by AdapterTest and TcpReadTest.
 */
package ads;

import static ads.StartApp.context;
import static ads.StartApp.launch;
import static ads.StartApp.savedFiles;
import static ads.StartApp.tapRead;
import static ads.StartApp.waitForRead;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import com.ftdi.j2xx.D2xxManager;

import priraLin.SptReader;
import priraLin.meters.Meter;
import priraLin.meters.Meter4.FlashRun;
import priraLin.meters.Meter4.SPT941_10;
import standins.MeterStandIn;
import standins.UsbAdapter;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    /**
     * Meter script for an m4 flash meter with ident 92 29 05. Flash bytes are set at hex addresses
     * 0x30, 0x444 to 0x44B, 0x1000 to 0x1002 and 0x8000 to 0x8001; assertFlashFile expects 0xFF
     * everywhere else. The expected file names carry the eight characters stored at 0x444.
     */
    public static final String SPT941_10 = "protocol m4\nident 92 29 05\nflash 30 \"1\"\nflash 444 \"00412345\"\n"
            + "flash 1000 0A 0B 0C\nflash 8000 AA BB\n";

    /** Plugs the FTDI adapter with the meter, starts the app, reads, and returns the activity. */
    static MainActivity read(String memory, boolean hourly) throws Exception {
        // A null memory plugs the adapter with no meter behind it; USB permission is always
        // granted here.
        UsbAdapter.plug(context(), UsbAdapter.ftdi(), memory == null ? null : new MeterStandIn(memory), true);
        MainActivity a = launch();
        // The switch is clicked before tapping so that the read starts in hourly mode.
        if (hourly) a.switchALL.performClick();
        tapRead(a, true);
        waitForRead();
        return a;
    }

    static byte[] savedContent(String name) throws Exception {
        File[] files = savedFiles();
        // Exactly one saved file with exactly this name is required, so a read that saves nothing,
        // or more than one file, fails here first.
        assertEquals(1, files.length);
        assertEquals(name, files[0].getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saved files are gzip-compressed; the loop copies until read returns -1 at the end of the
        // stream.
        try (InputStream in = new GZIPInputStream(new FileInputStream(files[0]))) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String notificationText() {
        // Reads the text of the first posted notification; it throws if nothing was posted.
        return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Compares part with data at every offset, so the cost is data length times part length. An
     * empty part matches at offset 0, and a part longer than data never matches.
     */
    public static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        }
        return false;
    }

    /** The header (the handshake reply, zero-padded to 64 bytes), then the runs' pages in order. */
    public static void assertFlashFile(byte[] content, FlashRun[] runs) {
        // The header starts with the handshake frame bytes and the meter's three ident bytes.
        assertArrayEquals(new byte[] {0x10, (byte) 0xFF, 0x3F, (byte) 0x92, 0x29, 0x05}, Arrays.copyOf(content, 6));
        // Bytes 6 and 7 are not checked; bytes 8 to 63 must all be zero padding.
        assertArrayEquals(new byte[56], Arrays.copyOfRange(content, 8, 64));
        ByteArrayOutputStream flash = new ByteArrayOutputStream();
        for (FlashRun run : runs) {
            // Each run is widened to whole 64-byte pages, from the page holding start through the
            // page holding end. Example: a run from 0x444 to 0x44B gives pages 0x440 to 0x47F,
            // which is 64 bytes.
            for (int a = run.start / 64 * 64; a < (run.end / 64 + 1) * 64; a++) {
                int off = a - 0x1000, off2 = a - 0x8000;
                // The expected byte at each address mirrors SPT941_10: '1' at 0x30, the ID
                // characters from 0x444, 0x0A to 0x0C from 0x1000, 0xAA and 0xBB (0xAA + 0x11) at
                // 0x8000 and 0x8001, and 0xFF anywhere else.
                flash.write(a == 0x30 ? '1' : a >= 0x444 && a < 0x44C ? "00412345".charAt(a - 0x444)
                        : off >= 0 && off < 3 ? 0x0A + off : off2 >= 0 && off2 < 2 ? 0xAA + off2 * 0x11 : 0xFF);
            }
        }
        // Everything after the 64-byte header must equal the pages exactly, so extra, missing or
        // reordered pages fail.
        assertArrayEquals(flash.toByteArray(), Arrays.copyOfRange(content, 64, content.length));
    }

    @Test
    public void flashMeterDailyReadSavesTheMhRuns() throws Exception {
        MainActivity a = read(SPT941_10, false);
        // A daily read must have asked for the storage permission, which tapRead answered with a
        // grant.
        assertNotNull("storage permission asked", shadowOf(a).getLastRequestedPermission());
        assertFlashFile(savedContent("SPT941-11(00412345).mhp"), new SPT941_10().getFlashRunsMH());
        assertEquals("считан файл SPT941-11(00412345).mhp", notificationText());
        assertTrue(a.textView.getText().toString().contains("установлена скорость 19200 bps"));
    }

    @Test
    public void flashMeterHourlyReadSavesTheAlRuns() throws Exception {
        read(SPT941_10, true);
        // With the switch on, the saved file takes the .alp extension and holds the AL runs
        // instead of the MH runs.
        assertFlashFile(savedContent("SPT941-11(00412345).alp"), new SPT941_10().getFlashRunsAL());
    }

    @Test
    public void tagArchiveMeterReadSavesTagsAndArchives() throws Exception {
        // An m4 meter with ident 54 2B 0C, holding two tags and archive records in archives 1 and
        // 2, plus one record in archive 0 at 10:00.
        String memory = "protocol m4\nident 54 2B 0C\ntag 0 7 16 \"943M0042\"\ntag 1 3 43 00 00 48 41\n"
                + "arch 1 1 2026-11-29 00:00 43 04 00 00 48 41\narch 1 1 2026-11-30 00:00 43 04 00 00 4A 41\n"
                + "arch 2 3 2026-11-01 00:00 43 04 00 80 BB 44\narch 1 0 2026-11-30 10:00 43 04 00 00 11 11\n";
        // Adds 120 records to archive 2 for June, four per day at 00:00 to 03:00, with one-byte
        // values 0x10 to 0x87. For example, i = 119 gives day 30, hour 03 and value 0x87.
        // toHexString always yields two digits in this range.
        for (int i = 0; i < 120; i++) memory += "arch 2 1 2026-06-" + (1 + i / 4) + " 0" + i % 4 + ":00 41 01 " + Integer.toHexString(0x10 + i) + "\n";
        read(memory, false);
        byte[] content = savedContent("SPT943r3(943M0042).mhp");
        assertTrue(contains(content, new byte[] {0x16, 8, '9', '4', '3', 'M', '0', '0', '4', '2'}));
        assertTrue(contains(content, new byte[] {0x43, 4, 0, 0, 0x48, 0x41}));
        // The 2026-11-30 archive-1 record must appear together with its date fields 26, 11, 30 and
        // the value entry that follows.
        assertTrue(contains(content, new byte[] {73, 8, 26, 11, 30, 0, 0, 0, 0, 0, 0x30, 6, 0x43, 4, 0, 0, 0x4A, 0x41}));
        assertTrue(contains(content, new byte[] {0x43, 4, 0, (byte) 0x80, (byte) 0xBB, 0x44}));
        // Every one of the 120 archive-2 values must reach the file.
        for (int i = 0; i < 120; i++) assertTrue("record " + i, contains(content, new byte[] {0x30, 3, 0x41, 1, (byte) (0x10 + i)}));
        // The archive-0 record ends in 00 00 11 11; its absence shows a daily read leaves that
        // archive out.
        assertFalse("no hourly archive in a daily read", contains(content, new byte[] {0, 0, 0x11, 0x11}));
    }

    @Test
    public void spbusMeterReadThroughMek() throws Exception {
        Calendar day = Calendar.getInstance();
        // The archive records are dated three days before the run's date rather than on a fixed
        // date; %1$tF formats that date as yyyy-MM-dd in both lines.
        day.add(Calendar.DATE, -3);
        String memory = "protocol spbus\nmek 6\nparam 0 99 961.2V\nparam 0 8 961000123\nparam 4 301 01-02-25\n"
                + String.format("arch6 65532 %1$tF 00:00 10.5 т/ч\narch6 96 %1$tF 12:00 \"Изменение параметра\"\n", day);
        MainActivity a = read(memory, false);
        byte[] content = savedContent("SPT961-2(961000123).mhp");
        Charset cp866 = Charset.forName("IBM866");
        // SPBus text is saved in IBM866, with fields introduced by tabs and ended by a form feed.
        assertTrue(contains(content, "\t10.5\tт/ч\f".getBytes(cp866)));
        assertTrue(contains(content, "\tИзменение параметра\f".getBytes(cp866)));
        // Parameter 301 of channel 4 is saved as its channel, number and value.
        assertTrue(contains(content, "\t4\t301\f\t01-02-25\f".getBytes(cp866)));
        assertTrue(a.textView.getText().toString().contains("установлена скорость обмена 19200 bps"));
    }

    @Test
    public void noMeterPostsTheFailureAndSavesNothing() throws Exception {
        MainActivity a = read(null, false);
        // With no meter answering, no file is written, and the failure shows up in both the
        // notification and the log.
        assertEquals(0, savedFiles().length);
        assertEquals("ошибка: прибор не обнаружен", notificationText());
        assertTrue(a.textView.getText().toString().contains("прибор не обнаружен"));
    }

    @Test
    public void firstReadWithTheFtdiDriverUnavailableIsLogged() throws Exception {
        UsbAdapter.plug(context(), UsbAdapter.ftdi(), new MeterStandIn(SPT941_10), true);
        MainActivity a = launch();
        // Clears the app's cached manager and the D2xxManager singleton so the next lookup cannot
        // reuse a working instance. It then removes the USB system service so that the lookup
        // fails.
        ToolboxApp.instance.ftdiManager = null;
        ReflectionHelpers.setStaticField(D2xxManager.class, "instance", null);
        ((ShadowContextImpl) Shadow.extract(ToolboxApp.instance.getBaseContext())).removeSystemService(Context.USB_SERVICE);
        tapRead(a, true);
        // The failure happens before a reader exists, so mSPTReader stays null and only the log
        // shows the exception.
        assertNull(ToolboxApp.instance.mSPTReader);
        assertTrue(a.textView.getText().toString().contains("ERR Exception: no USB host service"));
    }

    @Test
    public void unsupportedMeterIsNamedInTheFailure() throws Exception {
        // An ident that no meter class matches; the failure text must quote all three bytes.
        read("protocol m4\nident 54 2B 30\n", false);
        assertEquals(0, savedFiles().length);
        assertEquals("ошибка: Прибор не поддерживается. Идентификатор 54 2B 30", notificationText());
    }

    @Test
    public void cancelInTheProgressDialogStopsTheRead() throws Exception {
        UsbAdapter.plug(context(), UsbAdapter.ftdi(), new MeterStandIn("protocol spbus\nparam 0 99 962.1V\nparam 0 8 7\n"), true);
        MainActivity a = launch();
        a.switchALL.performClick();
        // The show listener presses Cancel the moment the progress dialog appears.
        a.progressDialog.setOnShowListener(d -> a.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        // The reader waits after its start until Cancel interrupts it, so the read cannot end first.
        SptReader.ReaderProgress app = ToolboxApp.instance.readProgressHandler;
        // Wraps the app's own handler, passing every call through, and only holds the reader
        // inside onReadStarting.
        ToolboxApp.instance.readProgressHandler = new SptReader.ReaderProgress() {
            public void onReadStarting(Meter spt, String baudRate) {
                app.onReadStarting(spt, baudRate);
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException cancelled) {
                    // The interrupt flag is set again so that the reader itself can see the
                    // cancellation after the sleep ends.
                    Thread.currentThread().interrupt();
                }
            }

            public void onProgress(int percent, String info) {
                app.onProgress(percent, info);
            }

            public void onDone(SptReader.Result result, String info, Meter spt, ByteArrayOutputStream data) {
                app.onDone(result, info, spt, data);
            }
        };
        tapRead(a, true);
        waitForRead();
        // After Cancel the dialog is closed, the log says "отмена", no file is saved and no
        // notification is posted.
        assertFalse(a.progressDialog.isShowing());
        assertTrue(a.textView.getText().toString().contains("ERR отмена"));
        assertEquals(0, savedFiles().length);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void deniedStorageStartsNoRead() throws Exception {
        UsbAdapter.plug(context(), UsbAdapter.ftdi(), new MeterStandIn(SPT941_10), true);
        MainActivity a = launch();
        // Storage is denied, so the request must be made and no reader started, leaving the log
        // empty.
        tapRead(a, false);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        assertNull(ToolboxApp.instance.mSPTReader);
        assertEquals("", a.textView.getText().toString());
    }
}
