/*
 * Device stand-in (test scope): a USB serial adapter under Robolectric, as a shadow of
 * UsbDeviceConnection registered in robolectric.properties. It answers the device and string
 * descriptors from the UsbDevice's own fields (stalling a string it lacks), lets one open connection
 * at a time hold its interface, accepts the drivers' line settings, and passes bulk
 * OUT bytes to the meter plugged into that device and the meter's bytes back on bulk IN (an FTDI
 * chip puts its two modem status bytes before each IN packet).
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbAdapter {
    public static final int MAX_PACKET = 64;
    static final Map<String, BytePipe[]> wires = new ConcurrentHashMap<>();
    static final Map<String, UsbDeviceConnection> claims = new ConcurrentHashMap<>();

    @RealObject UsbDeviceConnection real;

    /** The FTDI serial adapter, 0x0403:0x6001. */
    public static UsbDevice ftdi() {
        return device("/dev/bus/usb/001/002", 0x0403, 0x6001, "FTDI", "FT232R USB UART");
    }

    /** The SPT940's own USB CDC port, 0x0483:0x5740. */
    public static UsbDevice spt940() {
        return device("/dev/bus/usb/001/003", 0x0483, 0x5740, "LOGIKA", "SPT940");
    }

    public static UsbDevice device(String name, int vid, int pid, String manufacturer, String product) {
        UsbInterface intf = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0x80, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[] {conf}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Plugs the device into the USB host, with the meter (or none) at its other end. */
    public static void plug(Context context, UsbDevice device, MeterStandIn meter, boolean permitted) {
        BytePipe toMeter = new BytePipe(), fromMeter = new BytePipe();
        wires.put(device.getDeviceName(), new BytePipe[] {toMeter, fromMeter});
        claims.remove(device.getDeviceName());
        if (meter != null) meter.start(toMeter.input(), fromMeter.output());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    public static void unplug(Context context, UsbDevice device) {
        wires.remove(device.getDeviceName());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    UsbDevice device() {
        return ReflectionHelpers.getField(real, "mDevice");
    }

    /** As with the host's usbfs, the interface stays held until released or closed. */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // The force argument is ignored here, while the platform uses it to detach a kernel
        // driver; the first connection to claim holds the interface, and any other is refused
        // until it lets go.
        return claims.computeIfAbsent(device().getDeviceName(), name -> real) == real;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return claims.remove(device().getDeviceName(), real);
    }

    @Implementation
    protected void close() {
        // The platform's close frees the connection for good, so later calls on it fail; this only
        // drops the claim, and a later bulk transfer claims again and goes through.
        claims.remove(device().getDeviceName(), real);
    }

    /** The device descriptor: iManufacturer is string 1, iProduct string 2. */
    @Implementation
    protected byte[] getRawDescriptors() {
        UsbDevice d = device();
        return new byte[] {18, 1, 0x00, 0x02, 0, 0, 0, MAX_PACKET,
                (byte) d.getVendorId(), (byte) (d.getVendorId() >> 8),
                (byte) d.getProductId(), (byte) (d.getProductId() >> 8), 0, 1, 1, 2, 0, 1};
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    /** GET_DESCRIPTOR of a string answers in UTF-16LE; any other request is accepted. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (requestType != 0x80 || request != 6 || (value >> 8) != 3) return length;
        int i = value & 0xFF;
        String s = i == 1 ? device().getManufacturerName() : i == 2 ? device().getProductName() : "";
        if (s == null) return -1;
        byte[] text = i == 0 ? new byte[] {0x09, 0x04} : s.getBytes(StandardCharsets.UTF_16LE);
        int n = Math.min(length, text.length + 2);
        byte[] desc = new byte[text.length + 2];
        desc[0] = (byte) desc.length;
        desc[1] = 3;
        System.arraycopy(text, 0, desc, 2, text.length);
        System.arraycopy(desc, 0, buffer, offset, n);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        BytePipe[] wire = wires.get(device().getDeviceName());
        if (wire == null || !claimInterface(null, false)) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            wire[0].write(buffer, offset, length);
            return length;
        }
        boolean ftdi = device().getVendorId() == 0x0403;
        int status = ftdi ? 2 : 0;
        int n;
        try {
            n = wire[1].read(buffer, offset + status, Math.min(length, MAX_PACKET) - status, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            n = 0;
        }
        if (ftdi) {
            buffer[offset] = 0x01;
            buffer[offset + 1] = 0x60;
        }
        return n == 0 && !ftdi ? -1 : n + status;
    }
}
