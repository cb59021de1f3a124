/*
 * Stand-in for FTDI's D2xx driver manager, which no package registry serves: only the members
 * that the app calls. It opens an added FTDI device through Android's UsbManager.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    public static class D2xxException extends Exception {
        public D2xxException(String msg) {
            super(msg);
        }
    }

    public static class DriverParameters {
        int readTimeout = 5000;

        public boolean setReadTimeout(int timeout) {
            readTimeout = timeout;
            return true;
        }
    }

    private static D2xxManager instance;
    private final UsbManager usbManager;
    private final List<UsbDevice> devices = new ArrayList<>();

    private D2xxManager(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null || instance.usbManager == null) {
            instance = new D2xxManager(context.getApplicationContext());
            if (instance.usbManager == null) throw new D2xxException("no USB host service");
        }
        return instance;
    }

    /** Returns the number of devices added: 1 for an FTDI device not known yet, else 0. */
    public synchronized int addUsbDevice(UsbDevice device) {
        if (device.getVendorId() != 0x0403) return 0;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceName().equals(device.getDeviceName())) {
                devices.set(i, device);
                return 0;
            }
        }
        devices.add(device);
        return 1;
    }

    /** Opens the device at index; null when there is none or it cannot be opened. */
    public synchronized FT_Device openByIndex(Context context, int index, DriverParameters params) {
        if (index < 0 || index >= devices.size()) return null;
        FT_Device dev = new FT_Device(devices.get(index), usbManager.openDevice(devices.get(index)),
                params != null ? params : new DriverParameters());
        return dev.isOpen() ? dev : null;
    }
}
