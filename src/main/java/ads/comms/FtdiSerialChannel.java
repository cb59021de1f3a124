/*
 * Wraps an FTDI D2xx device as a SerialChannel. The constructor reaches the driver's non-public
 * parameters by reflection so that setTimeout can push the read timeout into the driver. Reads go
 * through a private staging buffer and are then copied into the caller's array. SetParameters maps
 * parity and stop-bit codes to driver values before applying them. Opening only raises DTR; the
 * FT_Device itself is not opened here.
 */
package ads.comms;

import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.lang.reflect.Method;

import ru.norvolin.logika.ads.BuildConfig;
import priraLin.comms.SerialChannel;

public class FtdiSerialChannel extends SerialChannel {

    @Override
    public String getChannelName() {
        return "FTDI serial";
    }


    FT_Device mFTDevice;
    D2xxManager.DriverParameters mDriverParameters;

    protected byte[] readBuffer = new byte[16 * 1024];

    public FtdiSerialChannel(FT_Device ftDevice){
        mFTDevice = ftDevice;
        // the driver parameters are not public; fetch them by reflection to control the read timeout
        try {
            Method method = mFTDevice.getClass().getDeclaredMethod("getDriverParameters");
            method.setAccessible(true);
            mDriverParameters = (D2xxManager.DriverParameters)method.invoke(mFTDevice);
        }catch (Exception e){
            // When reflection fails, the timeout is kept only in the base class and the driver
            // keeps its own read timeout.
            mDriverParameters = null;
        }
    }

    @Override
    public void PurgeComms(boolean rx, boolean tx) throws IOException {
        // rx contributes 1 and tx contributes 2, so purging both directions gives flags 3.
        byte flags = (byte)((tx?2:0) | (rx?1:0));

        mFTDevice.purge(flags);
    }

    @Override
    public void setTimeout(int timeout) {
        super.setTimeout(timeout);

        if(mDriverParameters != null) mDriverParameters.setReadTimeout(timeout);
    }

    @Override
    protected void InternalOpen() throws Exception {
        mFTDevice.setDtr();
    }

    @Override
    protected void InternalClose() throws Exception {
        mFTDevice.close();
    }

    @Override
    public int getAvailableCount() {
        return mFTDevice.getQueueStatus();
    }

    @Override
    protected int read(byte[] buffer,int start,int length) throws Exception {
        // Requests larger than the 16 KiB staging buffer are refused. The driver fills that buffer
        // from offset 0, and the copy then places nRead bytes at start in the caller's array.
        if (length > readBuffer.length) throw new Exception("read buffer overrun");

        int nRead = mFTDevice.read(readBuffer,length);

        // A zero or negative count copies nothing and is returned unchanged.
        if(nRead > 0) {
            System.arraycopy(readBuffer, 0, buffer, start, nRead);
        }

        return nRead;
    }

    @Override
    protected void write(byte[] buffer) {
        mFTDevice.write(buffer,buffer.length);
    }

    @Override
    public void SetParameters(int baudrate, int databits, char parity, int stopbits) throws Exception {
        // The base call may overwrite mBaudRate, so the previous value is put back; getBaudRate
        // keeps reporting the old speed until the driver accepts the new one below.
        int appliedBaudRate = mBaudRate;
        super.SetParameters(baudrate,databits,parity,stopbits);
        mBaudRate = appliedBaudRate;

        byte spParity;
        byte stStopbits;

        switch(parity){
        case 'N':
            spParity = 0;
            break;
        case 'O':
            spParity = 1;
            break;
        case 'E':
            spParity = 2;
            break;
        default:
            throw new Exception("unsupported parity");
        }
        // One stop bit maps to driver code 0 and two stop bits to code 2; any other count is
        // rejected before the driver is touched.
        switch (stopbits){
        case 1:
            stStopbits = 0;
            break;
        case 2:
            stStopbits = 2;
            break;
        default:
            throw new Exception("unsupported stop_bits");
        }
        boolean ok = true;

        // Both driver calls run even if the first fails, because &= does not short-circuit, and a
        // single exception covers either failure.
        ok &= mFTDevice.setBaudRate(baudrate);
        ok &= mFTDevice.setDataCharacteristics((byte) databits, stStopbits, spParity);
        if (!ok) throw new IOException("failed to set baud rate/line settings");

        mBaudRate = baudrate;

        if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("FTDISerialChannel", String.format("Port params set to: %s %d%s%d",baudrate,databits,parity,stopbits));
    }

    @Override
    public int getBaudRate(){
        return mBaudRate;
    }

}
