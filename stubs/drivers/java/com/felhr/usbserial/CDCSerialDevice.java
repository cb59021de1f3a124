/*
 * Stand-in for the CDC ACM serial driver class, which no package registry serves: only the
 * members that the app calls. It claims the data interface, sets the line with CDC class control
 * requests and moves data with bulk transfers.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;

public class CDCSerialDevice {
    static final int REQ_OUT = UsbConstants.USB_TYPE_CLASS | 0x01 | UsbConstants.USB_DIR_OUT;
    static final int SET_LINE_CODING = 0x20, SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface intf;
    private UsbEndpoint in, out;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private byte[] packet;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Claims the interface with the bulk endpoints and sets 115200 8N1 with DTR and RTS up. */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount() && in == null; i++) {
            UsbInterface ui = device.getInterface(i);
            UsbEndpoint bin = null, bout = null;
            for (int e = 0; e < ui.getEndpointCount(); e++) {
                UsbEndpoint ep = ui.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) bin = ep;
                else bout = ep;
            }
            if (bin != null && bout != null) {
                intf = ui;
                in = bin;
                out = bout;
            }
        }
        if (in == null || connection == null || !connection.claimInterface(intf, true)) return false;
        packet = new byte[in.getMaxPacketSize()];
        byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
        return connection.controlTransfer(REQ_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 0) >= 0
                && connection.controlTransfer(REQ_OUT, SET_CONTROL_LINE_STATE, 3, 0, null, 0, 0) >= 0;
    }

    public void close() {
        if (intf != null) connection.releaseInterface(intf);
        connection.close();
    }

    private synchronized boolean poll(int timeout) {
        int n = connection.bulkTransfer(in, packet, packet.length, timeout);
        if (n <= 0) return false;
        rx.write(packet, 0, n);
        return true;
    }

    public void purge(boolean rxSide, boolean txSide) {
        if (!rxSide) return;
        synchronized (this) {
            rx.reset();
            while (poll(1)) rx.reset();
        }
    }

    public synchronized int getAvailable() {
        poll(1);
        return rx.size();
    }

    /** Waits up to timeout ms for length bytes and puts as many as came at buffer[start]. */
    public int read(byte[] buffer, int start, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (rx.size() < length && System.currentTimeMillis() < end) poll(10);
        synchronized (this) {
            byte[] all = rx.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buffer, start, n);
            rx.reset();
            rx.write(all, n, all.length - n);
            return n;
        }
    }

    public int write(byte[] buffer) {
        return connection.bulkTransfer(out, buffer, buffer.length, 0);
    }
}
