/*
 * Opens the FTDI adapter through the D2xx driver on the simulated host and checks
 * FtdiSerialChannel.SetParameters. A valid 7E2 setting at 9600 bps is accepted and its speed
 * recorded. Bad data bits, parity or stop bits are refused with IllegalArgumentException, and a
 * closed device makes setting fail with IOException while the recorded speed stays 9600. A read
 * asking for 20000 bytes is refused.
 */
package ads.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UsbAdapter;

@RunWith(RobolectricTestRunner.class)
public class SerialParametersTest {
    @Test
    public void lineSettingsAreCheckedAndOnlyAppliedSpeedsKept() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UsbDevice ftdi = UsbAdapter.ftdi();
        UsbAdapter.plug(ctx, ftdi, null, true);
        D2xxManager manager = D2xxManager.getInstance(ctx);
        // The device must be added to the manager before openByIndex can find it at index 0.
        manager.addUsbDevice(ftdi);
        FT_Device device = manager.openByIndex(ctx, 0, new D2xxManager.DriverParameters());
        FtdiSerialChannel channel = new FtdiSerialChannel(device);
        channel.SetParameters(9600, 7, 'E', 2);
        assertEquals(9600, channel.getBaudRate());
        // Each row is data bits, parity and stop bits: 6 and 9 data bits, parity 'M', and 0 and 3
        // stop bits are all refused.
        Object[][] wrong = {{6, 'N', 1}, {9, 'N', 1}, {8, 'M', 1}, {8, 'N', 0}, {8, 'N', 3}};
        for (Object[] w : wrong) {
            try {
                channel.SetParameters(19200, (int) w[0], (char) w[1], (int) w[2]);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("wrong serial parameter(s)", expected.getMessage());
            }
        }
        // Closing the device underneath the channel makes the next settings call fail at the
        // driver.
        device.close();
        try {
            channel.SetParameters(19200, 8, 'N', 1);
            fail();
        } catch (IOException e) {
            assertEquals("failed to set baud rate/line settings", e.getMessage());
        }
        // The failed call must not replace the speed applied earlier.
        assertEquals(9600, channel.getBaudRate());
        try {
            channel.read(new byte[20000], 0, 20000);
            fail();
        } catch (Exception e) {
            assertEquals("read buffer overrun", e.getMessage());
        }
    }
}
