/*
 * Part of the device stand-ins (test scope): the wire between the USB adapter stand-in and the
 * meter stand-in, a byte stream from one thread to another with a timed read.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class BytePipe {
    private byte[] data = new byte[4096];
    private int head, tail;

    public synchronized void write(byte[] b, int off, int len) {
        if (tail + len > data.length) {
            byte[] grown = tail - head + len > data.length ? new byte[2 * (tail - head + len)] : data;
            System.arraycopy(data, head, grown, 0, tail - head);
            data = grown;
            tail -= head;
            head = 0;
        }
        System.arraycopy(b, off, data, tail, len);
        tail += len;
        notifyAll();
    }

    /** Waits up to timeout ms (0: for ever) for bytes and returns how many it copied. */
    public synchronized int read(byte[] b, int off, int len, long timeout) throws InterruptedException {
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (head == tail && len > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return 0;
            wait(left);
        }
        int n = Math.min(len, tail - head);
        System.arraycopy(data, head, b, off, n);
        head += n;
        return n;
    }

    public InputStream input() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // This pipe has no end of stream: the read waits for a byte and never returns -1,
                // while an InputStream returns -1 once its source is exhausted.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return BytePipe.this.read(b, off, len, 0);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        };
    }

    public OutputStream output() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                BytePipe.this.write(b, off, len);
            }
        };
    }
}
