/*
 * Stand-in for FTDI's D2xx device class, which no package registry serves: only the members that
 * the app calls. It drives an FTDI USB serial chip as a driver does: line settings go out as the
 * chip's vendor control requests, data as bulk transfers, and the two modem status bytes that
 * start every bulk IN packet are dropped.
 */
package com.ftdi.j2xx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;

public class FT_Device {
    static final int REQ_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    static final int SIO_RESET = 0, SIO_MODEM_CTRL = 1, SIO_SET_BAUD_RATE = 3, SIO_SET_DATA = 4;
    static final int CLOCK = 3000000;

    private UsbDeviceConnection connection;
    private UsbInterface intf;
    private UsbEndpoint in, out;
    private final D2xxManager.DriverParameters params;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private byte[] packet;

    FT_Device(UsbDevice device, UsbDeviceConnection conn, D2xxManager.DriverParameters params) {
        this.params = params;
        if (conn == null) return;
        intf = device.getInterface(0);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else out = ep;
        }
        if (in == null || out == null || !conn.claimInterface(intf, true)) {
            conn.close();
            return;
        }
        connection = conn;
        packet = new byte[in.getMaxPacketSize()];
        control(SIO_RESET, 0, 0);
    }

    D2xxManager.DriverParameters getDriverParameters() {
        return params;
    }

    public boolean isOpen() {
        return connection != null;
    }

    private boolean control(int request, int value, int index) {
        return connection != null && connection.controlTransfer(REQ_OUT, request, value, index, null, 0, 0) >= 0;
    }

    /** Moves what the chip has received into the queue; false when nothing came in time. */
    private synchronized boolean poll(int timeout) {
        int n = connection.bulkTransfer(in, packet, packet.length, timeout);
        if (n <= 2) return false;
        rx.write(packet, 2, n - 2);
        return true;
    }

    /** Bit 1 purges the receive side, bit 2 the transmit side. */
    public boolean purge(byte flags) {
        boolean ok = true;
        if ((flags & 1) != 0) {
            synchronized (this) {
                rx.reset();
                while (poll(1)) rx.reset();
            }
            ok = control(SIO_RESET, 1, 0);
        }
        if ((flags & 2) != 0) ok &= control(SIO_RESET, 2, 0);
        return ok;
    }

    public boolean setDtr() {
        return control(SIO_MODEM_CTRL, 0x0101, 0);
    }

    public void close() {
        if (connection == null) return;
        connection.releaseInterface(intf);
        connection.close();
        connection = null;
    }

    public synchronized int getQueueStatus() {
        if (connection == null) return 0;
        poll(1);
        return rx.size();
    }

    /** Waits up to the read timeout for length bytes and returns as many as came. */
    public int read(byte[] data, int length) {
        if (connection == null) return -1;
        long end = System.currentTimeMillis() + params.readTimeout;
        while (rx.size() < length && System.currentTimeMillis() < end) poll(10);
        synchronized (this) {
            byte[] all = rx.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, data, 0, n);
            rx.reset();
            rx.write(all, n, all.length - n);
            return n;
        }
    }

    public int write(byte[] data, int length) {
        if (connection == null) return -1;
        return connection.bulkTransfer(out, data, length, params.readTimeout);
    }

    /** The divisor is CLOCK / baud in eighths: whole part in bits 0-13, eighths code above it. */
    public boolean setBaudRate(int baud) {
        if (baud <= 0) return false;
        int div8 = (int) ((CLOCK * 8L + baud / 2) / baud);
        int[] fracCode = {0, 3, 2, 4, 1, 5, 6, 7};
        int code = (div8 >> 3) | (fracCode[div8 & 7] << 14);
        return control(SIO_SET_BAUD_RATE, code & 0xFFFF, code >> 16);
    }

    /** Parity 0-2 is none, odd, even; stop bits code 0 is one, 2 is two. */
    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return control(SIO_SET_DATA, dataBits | (parity << 8) | (stopBits << 11), 0);
    }
}
