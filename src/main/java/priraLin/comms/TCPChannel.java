/*
 * Runs the channel over one TCP socket: InternalOpen connects and takes the socket's streams, read
 * turns end of stream into an IOException and a socket timeout into Bus.TimeoutException, and
 * PurgeComms drains waiting input. Open must run before any other call, because the streams stay
 * null until then.
 */
package priraLin.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import priraLin.bus.Bus;

public class TCPChannel extends CommChannel {
    String mDestAddr;
    int mPort;
    Socket mSocket;
    InputStream is;
    OutputStream os;
    byte[] readBuffer = new byte[16384];

    public TCPChannel(String url, int port) {
        mDestAddr = url;
        mPort = port;
    }

    @Override
    public String getChannelName() {
        return "TCP/IP";
    }

    @Override
    public int getAvailableCount() {
        try {
            return is.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    protected void InternalOpen() throws Exception {
        mSocket = new Socket(mDestAddr, mPort);
        // The socket timeout is read only here, so a later setTimeout changes only the overall
        // limit in CommChannel.Read until the channel is reopened.
        mSocket.setSoTimeout(getTimeout());
        is = mSocket.getInputStream();
        os = mSocket.getOutputStream();
    }

    @Override
    protected void InternalClose() throws Exception {
        mSocket.close();
    }

    @Override
    protected int read(byte[] buffer, int start, int length) throws Exception {
        try {
            int nRead = is.read(buffer, start, length);
            // read never returns 0 here, so the 50 ms retry in CommChannel.Read does not apply to
            // this channel.
            if (nRead <= 0) {
                throw new IOException("tcp connection closed by remote side");
            }
            return nRead;
        } catch (SocketTimeoutException te) {
            throw new Bus.TimeoutException();
        }
    }

    @Override
    protected void write(byte[] buffer) throws Exception {
        os.write(buffer, 0, buffer.length);
    }

    @Override
    public void PurgeComms(boolean rx, boolean tx) throws Exception {
        if (rx) {
            int nAvail;
            // Only input is purged and tx is ignored; chunks of at most 16384 bytes are read until
            // available() reports 0, and bytes arriving after that stay queued.
            while ((nAvail = is.available()) > 0) {
                is.read(readBuffer, 0, Math.min(readBuffer.length, nAvail));
            }
        }
    }
}
