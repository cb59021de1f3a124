/*
 * Runs SptReader end to end over a TCPChannel against a MeterStandIn served on a loopback socket.
 * The test class is itself the reader's progress handler and logger. onDone stores the result,
 * message, meter and bytes, and onReadStarting records whether the read started in TCP/IP mode.
 * Each call to read overwrites these fields, so the checks after it refer to that read only. Both
 * an m4 flash meter and an SPBus meter are read.
 */
package priraLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ads.ReadTest;
import priraLin.comms.TCPChannel;
import priraLin.meters.Meter;
import priraLin.meters.Meter4.SPT941_10;
import standins.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TcpReadTest implements SptReader.ReaderProgress, LogIntf {
    SptReader.Result result;
    String info;
    Meter meter;
    byte[] data;
    boolean started;

    public void onProgress(int percent, String info) {
    }

    public void onDone(SptReader.Result result, String info, Meter spt, ByteArrayOutputStream data) {
        this.result = result;
        this.info = info;
        meter = spt;
        this.data = data.toByteArray();
    }

    public void onReadStarting(Meter spt, String baudRate) {
        // The reader passes "TCP/IP" in place of a baud rate when it uses a TCP channel.
        started = "TCP/IP".equals(baudRate);
    }

    public void i(String info) {
    }

    public void e(String error) {
    }

    public void w(String warn) {
    }

    /** Serves the meter on a loopback port and reads it with SptReader over a TCPChannel. */
    void read(String memory) throws Exception {
        MeterStandIn m = new MeterStandIn(memory);
        // Port 0 binds any free loopback port with a backlog of one; the server socket is closed
        // when the try block ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves exactly one connection; the exception raised when the reader hangs up is
            // ignored.
            Thread serving = new Thread(() -> {
                try (Socket s = server.accept()) {
                    m.serve(s.getInputStream(), s.getOutputStream());
                } catch (Exception ignored) {
                    // the reader closed the connection
                }
            });
            serving.start();
            TCPChannel channel = new TCPChannel(server.getInetAddress().getHostAddress(), server.getLocalPort());
            SptReader reader = new SptReader(channel, this, this, false, null);
            reader.start();
            // Waits at most 60 s for the reader thread, then checks what onDone stored; info
            // becomes the failure message.
            reader.join(60_000);
        }
        assertEquals(info, SptReader.Result.Success, result);
        assertTrue(started);
    }

    @Test
    public void readsM4AndSpbusMetersOverTcp() throws Exception {
        read(ReadTest.SPT941_10);
        assertEquals("00412345", meter.getID());
        ReadTest.assertFlashFile(data, new SPT941_10().getFlashRunsMH());

        // An SPBus meter whose parameter 0/99 begins with "962" must be named СПТ962.
        read("protocol spbus\nparam 0 99 962xxx\nparam 0 8 962000777\nparam 5 301 02-03-24\n");
        assertEquals("СПТ962", meter.getName());
        assertEquals("962000777", meter.getID());
        assertTrue(ReadTest.contains(data, "\t5\t301\f\t02-03-24\f".getBytes(Charset.forName("IBM866"))));
    }
}
