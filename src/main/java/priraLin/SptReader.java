/*
 * Runs a meter read on its own thread. run opens the channel and autodetects a meter over Bus4 and
 * Bus6, scanning baud rates when the channel is a SerialChannel. It writes a 64-byte header built
 * from the session response, then lets the meter append its data while progress percentages go to
 * the ReaderProgress callback. Whatever happens, the channel is closed and onDone receives the
 * result, message, meter and collected bytes. Bus errors and info are routed to the LogIntf, and
 * static helpers build an output file name and gzip the collected buffer to disk.
 */
package priraLin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import priraLin.bus.Bus;
import priraLin.bus.Bus4;
import priraLin.bus.Bus6;
import priraLin.bus.Packet4;
import priraLin.comms.CommChannel;
import priraLin.comms.SerialChannel;
import priraLin.meters.Meter;
import priraLin.meters.Meter4.Meter4;
import priraLin.meters.Meter6.Meter6;

public class SptReader extends Thread implements Bus.ErrorHandler {
    Meter mDetectedMeter;
    CommChannel mConnection;
    boolean mReadAll;
    ReaderProgress readerProgress;
    LogIntf LLog;

    /**
     * Stays Indeterminate until run sets Success, Failure or UserCancel, and is the value handed
     * to onDone.
     */
    Result mResult = Result.Indeterminate;

    public interface ReaderProgress {
        void onProgress(int percent, String info);
        void onDone(Result result, String info, Meter spt, ByteArrayOutputStream data);
        void onReadStarting(Meter spt, String baudRate);
    }

    public enum Result { Indeterminate, Success, Failure, UserCancel }

    @Override
    public void OnError(String errorDescription) {
        LLog.e(errorDescription);
    }

    @Override
    public void OnInfo(String information) {
        LLog.i(information);
    }


    /**
     * Constructs a specific reader for SPT devices
     * @param channel comm interface, opened by the reader
     * @param progressHandler the class that will be notified of read progress and result
     * @param logInterface the class that receives log messages
     * @param includeHourData false: normal read; true: also reads hour data
     * @param preDetectedMeter a device that is already identified by the caller (or null)
     */

    public SptReader(CommChannel channel, ReaderProgress progressHandler, LogIntf logInterface, boolean includeHourData, Meter preDetectedMeter){
        this.mConnection = channel;
        this.LLog = logInterface;
        this.readerProgress = progressHandler;
        this.mReadAll = includeHourData;
        this.mDetectedMeter = preDetectedMeter;
    }

    /** Tries to find a meter device.
     * On a serial channel this means scanning through all available baud rates.
     *
     * @param dump - out: ADS session response upload.
     * @param devBaudRate - out: actual speed
     * @return detected device, or null if none was found
     */

    Meter autodetectSpt(boolean tryM4, boolean trySPBus, boolean tryMEK, AtomicReference<byte[]> dump, AtomicReference<Integer> devBaudRate) throws Exception {
        Bus6  bus6 = new Bus6(this.mConnection, this);
        // While probing, comm errors are hidden and only one read try is made, so each failed
        // speed costs a single timeout. The bus that answers gets MAX_READ_TRIES and visible
        // errors back.
        bus6.showCommErrors = false;
        Bus4 bus4 = new Bus4(this.mConnection, this);
        bus4.showCommErrors = false;

        Meter result = null;

        // попробуем все скорости
        LLog.i("поиск прибора");

        bus6.readTryCount = 1;
        bus4.readTryCount = 1;

        // Baud scanning and the MEK handshake both need a SerialChannel; any other channel gets
        // one probe pass without parameter changes.
        boolean canShiftGears = this.mConnection instanceof SerialChannel;

        if(trySPBus && canShiftGears && tryMEK) {
            // A positive return is taken as the detected speed, and the meter is identified from
            // parameter 99 without scanning any baud rates.
            int speed = bus6.MEKHandshake();
            // SPBus устройства поддерживают MEKHandshake
            if (speed > 0) {
                String param099 = bus6.RequestParam(99, dump);
                result = Meter6.fromParam099(param099);


                result.attachBus(bus6);
                bus6.readTryCount = Bus.MAX_READ_TRIES;
                bus6.showCommErrors = true;
                devBaudRate.set(speed);
                return result;
            }
        }

        // Probing order; on a non-serial channel the single entry 0 just runs the loop once and
        // reports speed 0.
        int[] speeds = canShiftGears? new int[] {2400,57600,4800,19200,9600,38400,115200}: new int[] {0};

        int savedTimeout = mConnection.getTimeout();
        // A fixed probe timeout of 700 is set, and the finally block restores the caller's timeout
        // however the loop exits.
        mConnection.setTimeout(700);
        try {
            for(int i=0;i<speeds.length;i++) {
                int speed = 0;
                if(canShiftGears) {
                    ((SerialChannel)mConnection).SetParameters(speeds[i],8,'N',2);
                    speed = speeds[i];
                    LLog.i("скорость "+speeds[i]+" bps");
                }

                // Only Bus.TimeoutException moves on to the next probe; any other exception leaves
                // autodetectSpt and reaches run's catch block.
                if(tryM4) try {
                    Packet4 devMsg = bus4.SelectDeviceAndChannel(true, (byte) -1, 0);
                    result = Meter4.fromDeviceResponse(devMsg);

                    result.attachBus(bus4);
                    bus4.meter = (Meter4)result;
                    dump.set(devMsg.getDump());
                    bus4.readTryCount = Bus.MAX_READ_TRIES;
                    bus4.showCommErrors = true;
                    devBaudRate.set(speed);

                    if(canShiftGears) {
                        Meter4 m4 = (Meter4) result;
                        AtomicInteger rMaxSpeed = new AtomicInteger();
                        // The speed that answered becomes the default, and a higher speed is
                        // recorded only when the meter reports that it supports speeding up.
                        bus4.defaultBaudRate = speed;
                        if (m4.supportsSpeedUp(rMaxSpeed)) bus4.highBaudRate = rMaxSpeed.get();
                    }

                    return result;
                } catch (Bus.TimeoutException e){

                }

                if(trySPBus) try{
                    String param099 = bus6.RequestParam(99, dump);
                    result = Meter6.fromParam099(param099);

                    result.attachBus(bus6);
                    bus6.readTryCount = Bus.MAX_READ_TRIES;
                    bus6.showCommErrors = true;
                    devBaudRate.set(speed);

                    return result;
                }catch (Bus.TimeoutException e){
                    // try other baud

                }
            }
        }
        finally {
            mConnection.setTimeout(savedTimeout);
        }

        // No answer at any speed, so the method reports speed 0 and returns null.
        devBaudRate.set(0);
        return null;
    }

    @Override
	public void run() {
        String sRes = "";
        Meter spt = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        try {
            mConnection.Open();

            final AtomicReference<byte[]> devSessionResponse = new AtomicReference<byte[]>();
            final AtomicReference<Integer> devBaudRate = new AtomicReference<Integer>();

            boolean try4 = true;
            boolean try6 = true;
            boolean tryMEK = true;
            // A meter identified by the caller skips the MEK handshake and the bus family it
            // cannot belong to.
            if(mDetectedMeter != null){
                tryMEK = false;
                if(mDetectedMeter instanceof Meter4) try6 = false;
                if(mDetectedMeter instanceof Meter6) try4 = false;
            }

            spt = autodetectSpt(try4, try6, tryMEK, devSessionResponse, devBaudRate);

            if(spt != null){
                spt.Identify();

                LLog.i("обнаружен прибор " + spt.getFullName() +" ИД=" +spt.getID());

                // The session response must fit in 64 bytes; a shorter response is zero-padded, so
                // the header is always 64 bytes long.
                byte[] adsHdr = new byte[64];
                System.arraycopy(devSessionResponse.get(), 0, adsHdr, 0, devSessionResponse.get().length);
                data.write(adsHdr);

                LLog.i("чтение данных прибора");

                final String s;
                // The label shows the baud rate on serial channels and the channel name otherwise.
                if(mConnection instanceof SerialChannel)
                    s = ((SerialChannel)mConnection).getBaudRate()+" bps";
                else
                    s = mConnection.getChannelName();

                readerProgress.onReadStarting(spt, s);

                spt.ReadADSFile(data, mReadAll, new ReadProgressIntf() {
                    @Override
                    public void OnProgress(int BlocksTotal, int BlocksRead) {
                        // Integer percent capped at 100; for example, 37 of 120 blocks gives 3700
                        // / 120 = 30.
                        int p = BlocksRead * 100 / BlocksTotal;
                        if(p > 100) p = 100;


                        String spd = s;
                        // The rate is read again on each callback, so a baud change made during
                        // the read shows up in progress reports.
                        if(mConnection instanceof SerialChannel)
                            spd = ((SerialChannel)mConnection).getBaudRate()+" bps";

                        readerProgress.onProgress(p, spd);

                    }
                });
                data.close();

                mResult = Result.Success;
                sRes = "чтение успешно завершено";
                LLog.i(sRes);
            }
            else {
                sRes = "прибор не обнаружен";
                mResult = Result.Failure;
                LLog.i(sRes);
            }

        }
        catch (Exception e) {
            // An InterruptedException counts as a user cancel; any other exception reports its
            // message, or its toString when the message is null.
            if(e instanceof InterruptedException){
                sRes = "отмена";
                mResult = Result.UserCancel;
            }
            else{
                sRes = e.getMessage();
                if(sRes == null) sRes = e.toString();
                mResult = Result.Failure;
            }

            LLog.e(sRes);
        }
        finally {
            // This runs on every path, so onDone fires exactly once after the channel is closed.
            // mConnection is set to null, which makes this reader object single-use.
            mConnection.Close();
            mConnection = null;

            readerProgress.onDone(mResult, sRes, spt, data);
        }
    }

    public static String getFileName(String absolutePath,Meter m,boolean readAL){
        String ext;
        // readAL true gives .alp and false gives .mhp; for example, path /x, name N and ID 5 give
        // /x/N(5).mhp.
        if(readAL) ext = ".alp";
        else ext = ".mhp";

        return absolutePath + "/" + m.getNameForFilesystem() + "(" +m.getID()+")"+ ext;
    }
    /**
     * Writes the whole buffer in one go; the file is closed even if the write throws.
     */
    public static void saveFileAsGZIP(ByteArrayOutputStream stream,File file) throws Exception {
        FileOutputStream fso = new FileOutputStream(file);
        try {
            GZIPOutputStream gzipOutStream = new GZIPOutputStream(fso);
            gzipOutStream.write(stream.toByteArray());
            // finish writes the gzip trailer before close; closing the gzip stream also closes
            // fso, so the close in finally repeats it.
            gzipOutStream.finish();
            gzipOutStream.close();
        } finally {
            fso.close();
        }
    }

}
