/*
 * Tests how the main screen reacts to USB adapters. Each test plugs a simulated USB device through
 * UsbAdapter, optionally with a MeterStandIn answering behind it, launches MainActivity through
 * the StartApp helpers, and delivers the system USB broadcasts. It then checks the adapter menu
 * icon, the latest toast, the log or the saved file. The device must be plugged, with the wanted
 * permission state, before its broadcast is sent, because the app handles the broadcast by looking
 * the device up on the host at that moment.
 */
package ads;

import static ads.StartApp.adapterIcon;
import static ads.StartApp.context;
import static ads.StartApp.launch;
import static ads.StartApp.sendUsbBroadcast;
import static ads.StartApp.tapRead;
import static ads.StartApp.waitForRead;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import priraLin.meters.Meter4.SPT940;
import standins.MeterStandIn;
import standins.UsbAdapter;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    /**
     * MenuItemImpl.invoke() dispatches the item's action to the activity as a real tap would; the
     * field is declared as a plain MenuItem, so it is cast first.
     */
    static void tapAdapterButton(MainActivity a) {
        ((android.support.v7.view.menu.MenuItemImpl) a.usbSerialMenuItem).invoke();
    }

    @Test
    public void spt940ReadsThroughItsOwnUsbPort() throws Exception {
        // Plugging before launch lets the app find the meter at start-up, which the next assertion
        // on mDetectedUsbMeter relies on; the last argument grants USB permission.
        UsbAdapter.plug(context(), UsbAdapter.spt940(), new MeterStandIn("protocol m4\nident 92 28 05\n"
                + "tag 0 41 16 \"940A0007\"\narch 0 1 2026-11-30 00:00 43 04 00 00 20 41\n"), true);
        MainActivity a = launch();
        assertTrue(ToolboxApp.instance.mDetectedUsbMeter instanceof SPT940);
        tapRead(a, true);
        waitForRead();
        byte[] content = ReadTest.savedContent("SPT940(940A0007).mhp");
        // The saved file opens with 0x10, 0xFF, 0x3F followed by the three ident bytes from the
        // script, the same bytes the handshake reply carries.
        assertArrayEquals(new byte[] {0x10, (byte) 0xFF, 0x3F, (byte) 0x92, 0x28, 0x05}, Arrays.copyOf(content, 6));
        // A tag record: 0x16, the length 8, then the eight characters of the scripted tag 0 value.
        assertTrue(ReadTest.contains(content, new byte[] {0x16, 8, '9', '4', '0', 'A', '0', '0', '0', '7'}));
        // An archive entry: 0x30, the length 6, then the six value bytes of the scripted archive
        // record.
        assertTrue(ReadTest.contains(content, new byte[] {0x30, 6, 0x43, 4, 0, 0, 0x20, 0x41}));
        String log = a.textView.getText().toString();
        // A read through this port must log neither a МЭК step nor a speed setting.
        assertTrue(!log.contains("МЭК") && !log.contains("скорость"));
    }

    @Test
    public void attachAndDetachChangeTheAdapterIcon() {
        MainActivity a = launch();
        assertEquals("not found", adapterIcon(a));
        UsbDevice spt940 = UsbAdapter.spt940();
        UsbAdapter.plug(context(), spt940, null, true);
        sendUsbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, spt940, false);
        assertEquals("ok", adapterIcon(a));
        assertEquals("подключен прибор СПТ940", ShadowToast.getTextOfLatestToast());
        UsbAdapter.unplug(context(), spt940);
        sendUsbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, spt940, false);
        assertEquals("not found", adapterIcon(a));
    }

    /** A host on which opening a device fails. */
    @Implements(UsbManager.class)
    public static class UnopenableDevices extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return null;
        }
    }

    /**
     * Launches first so the attach broadcast reaches a running activity. The icon must turn "ok"
     * whatever the toast then says.
     */
    static void attachShowsTheAdapter(UsbDevice device, String toast) {
        MainActivity a = launch();
        UsbAdapter.plug(context(), device, null, true);
        sendUsbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        assertEquals("ok", adapterIcon(a));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = UnopenableDevices.class)
    public void attachOfAnAdapterThatCannotBeOpened() {
        // Because the device cannot be opened, no meter is named and the toast falls back to the
        // USB vendor and product IDs in hex.
        attachShowsTheAdapter(UsbAdapter.spt940(), "подключен адаптер с VID=0x0483 PID=0x5740");
    }

    @Test
    public void attachOfAnAdapterWithoutAManufacturerString() {
        // A device whose manufacturer string is null still gets the VID/PID toast; the product
        // string is given, the manufacturer is not.
        attachShowsTheAdapter(UsbAdapter.device("/dev/bus/usb/001/004", 0x0403, 0x6001, null, "FT232R USB UART"),
                "подключен адаптер с VID=0x0403 PID=0x6001");
    }

    @Test
    public void grantedPermissionConnectsTheAdapter() {
        UsbDevice ftdi = UsbAdapter.ftdi();
        UsbAdapter.plug(context(), ftdi, null, false);
        launch();
        assertNotNull("permission asked", PendingIntent.getBroadcast(context(), 0,
                new Intent(ToolboxApp.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
        assertNull(ShadowToast.getLatestToast());
        UsbAdapter.plug(context(), ftdi, null, true);
        sendUsbBroadcast(ToolboxApp.ACTION_USB_PERMISSION, ftdi, true);
        assertEquals("подключен адаптер с VID=0x0403 PID=0x6001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adapterButtonWithNoAdapter() {
        tapAdapterButton(launch());
        assertEquals("Адаптер не обнаружен!", ShadowToast.getTextOfLatestToast());
    }
}
