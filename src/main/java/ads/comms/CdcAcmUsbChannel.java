/*
 * Adapts a CDC serial device from the usbserial library to the CommChannel interface, forwarding
 * open, close, purge, read, write and available-count calls directly to the wrapped port.
 */
package ads.comms;

import com.felhr.usbserial.CDCSerialDevice;

import java.io.IOException;

import priraLin.comms.CommChannel;

public class CdcAcmUsbChannel extends CommChannel {
    public static final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;

    CDCSerialDevice mPort;

    public CdcAcmUsbChannel(CDCSerialDevice port){
        mPort = port;
    }

    @Override
    public void PurgeComms(boolean rx, boolean tx) throws IOException {
        mPort.purge(rx,tx);
    }

    @Override
    public String getChannelName() {
        return "USB CDC";
    }

    @Override
    protected void InternalOpen() throws Exception {
        mPort.open();
    }

    @Override
    protected void InternalClose() throws Exception {
        mPort.close();
    }

    @Override
    protected int read(byte[] buffer,int start,int length) throws Exception {
        // Passes the channel's current timeout into each read, so a timeout set on the base
        // channel governs how long this blocking read waits.
        return mPort.read(buffer, start, length, getTimeout());
    }

    @Override
    public int getAvailableCount() {
        return mPort.getAvailable();
    }

    @Override
    protected void write(byte[]buffer) throws IOException {
        mPort.write(buffer);
    }

}
