/*
 * Base for byte channels: subclasses supply the raw open, close, read, write and purge steps, and
 * this class wraps them with a blocking Read that keeps calling read until the requested count
 * arrives or mTimeout milliseconds pass, and a Close that drops any exception.
 */
package priraLin.comms;

import android.util.Log;

import priraLin.bus.Bus;

public abstract class CommChannel {
    int mTimeout = 5000;

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Empty hook run before every Read and Write, which a subclass in this package can override.
     */
    void CheckConnect(){
    }

    public abstract String getChannelName();
    public abstract int getAvailableCount();
    protected abstract void InternalOpen() throws Exception;
    protected abstract void InternalClose() throws Exception;
    protected abstract int read(byte buf[], int Start, int Length) throws Exception;
    protected abstract void write(byte buf[]) throws Exception;
    public abstract void PurgeComms(boolean rx, boolean tx) throws Exception;

    public void Open() throws Exception {
        InternalOpen();
    }

    public void Close() {
        try {
            InternalClose();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * The timeout covers the whole call, not each chunk: with the default 5000 ms, ten bytes
     * arriving one per second still finish, but reads returning 0 sleep 50 ms and retry until the
     * total passes 5000 ms.
     */
    public void Read(byte buf[], int Start, int Length) throws Exception {
        CheckConnect();
        int nRead = 0;
        long startTime = System.currentTimeMillis();
        while (nRead < Length) {
            int rb = read(buf, Start + nRead, Length - nRead);
            if (rb == 0) {
                Thread.sleep(50, 0);
            } else {
                nRead += rb;
            }
            if (System.currentTimeMillis() - startTime > mTimeout) throw new Bus.TimeoutException();
        }
        Log.i("Read", String.format("read %d bytes", nRead));
    }

    public void Write(byte buf[]) throws Exception {
        CheckConnect();
        write(buf);
        Log.i("Write", String.format("written %d bytes", buf.length));
    }
}
