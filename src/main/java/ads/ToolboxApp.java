package ads;

import ads.comms.CdcAcmUsbChannel;
import ads.comms.FtdiSerialChannel;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;

import com.felhr.usbserial.CDCSerialDevice;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;

import ru.norvolin.logika.ads.R;

import priraLin.SptReader;
import priraLin.comms.CommChannel;
import priraLin.meters.Meter;
import priraLin.meters.Meter4.SPT940;

public class ToolboxApp extends Application{

	//this is intent id's constant -- need to be unique
	public static final String ACTION_USB_PERMISSION = "ru.logika.ads.USB_PERMISSION";

	private static final int PRODUCT_ID_LOGIKA_940_CDC = 0x5740;	//SPT940 product ID, handled by the standard CDC driver
	private static final int VENDOR_ID_STM = 0x0483; //this is STM32 usual vendor ID
	private static final int VENDOR_ID_FTDI = 0x0403;

	static final boolean USE_TCP = false;
	
	static ToolboxApp instance=null;
	

	UsbManager mUsbManager;
	
	SptReader mSPTReader;
	
	boolean readAL;
	
	LLog loggerInstance;
	
	SptReader.ReaderProgress readProgressHandler;
	
	UsbDevice mUsbSerialDevice = null; //the serial device used for comms (FTDI, STM-CDC or whatever detected)
	public Meter mDetectedUsbMeter; //identified meter type
	
	CommChannel mChannel = null;
	
	PowerManager powerManager;
	PowerManager.WakeLock bgReadWakeLock;
	PowerManager.WakeLock wakeupWakeLock;
	
	D2xxManager ftdiManager;
	
	
	List<adapterIdent> mSupportedAdapters = new ArrayList<adapterIdent>();
	
	/**
	 * Entry point for an attached or permission-granted adapter. It resets the detected meter
	 * first, so a stale SPT940 type never survives a device change, and then triggers a connect
	 * through the port button handler.
	 */
	public void usbSerialAdapterConnected(UsbDevice device)
	{
		mUsbSerialDevice = device;
		mDetectedUsbMeter = null;
		AtomicReference<String> vendorName = new AtomicReference<>();
		AtomicReference<String> productName = new AtomicReference<>();
		
		if (!checkUsbPermission(mUsbSerialDevice)) return; //user must explicitly confirm in OS dialog, retry will come later via callback
			
		describeUsbDevice(mUsbSerialDevice, vendorName, productName);
		
		// The SPT940 type is chosen only when both USB strings match exactly; any other adapter
		// leaves mDetectedUsbMeter null for the reader to handle, as does one that could not be described.
		if ("LOGIKA".equals(vendorName.get()) && "SPT940".equals(productName.get()))
					mDetectedUsbMeter = new SPT940();
		MainActivity.instance.showAdapterState();
		MainActivity.instance.portButtonClick(null);
	}

	private void usbSerialAdapterDisconnected()
	{
		mUsbSerialDevice = null;
		mDetectedUsbMeter = null;
		MainActivity.instance.showAdapterState();
	}
	
	/**
	 * One receiver handles hot-plug events for listed adapters and the result of the permission
	 * dialog that checkUsbPermission raised.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)||
				UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null)
				{
					// Matching is by vendor and product ID through adapterIdent.equals, so a new
					// UsbDevice object for the same hardware still matches the list.
					adapterIdent ai = new adapterIdent(device.getVendorId(), device.getProductId());
					if (mSupportedAdapters.contains(ai))
					{
						if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
							usbSerialAdapterConnected(device);
						else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
							usbSerialAdapterDisconnected();
					}
					
				}
			}
			
			if (ToolboxApp.ACTION_USB_PERMISSION.equals(action))
			{
                synchronized (this) {
                	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean usbGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    
                    // A denied permission or a missing device is dropped silently, and no connect
                    // is attempted until the next attach.
                    if (usbGranted && device != null)
                    {
                    	try
	                    {
                    		// Exceptions from the connect path are swallowed here so that a
                    		// failure inside the broadcast callback does not reach the system.
                    		usbSerialAdapterConnected(device);
	                    }catch(Exception e)
	                    {}
                    }
				}
			}
        }
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		
		// The adapter list must be filled before the receiver is registered, otherwise early
		// attach events would find no supported adapter.
		readSupportedAdaptersList();
		
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);  
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);  
        registerReceiver(mBroadcastReceiver, filter);  
           
        mUsbManager = (UsbManager)getSystemService(USB_SERVICE);
        
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);

		String deviceMfg = android.os.Build.MANUFACTURER;
		// The manufacturer check is case-insensitive, so "Huawei" and "HUAWEI" both pick the full
		// wake lock.
		boolean aggressivePowerMgmt = deviceMfg.toUpperCase().contains("HUAWEI");
		int wakeLockLevel;
		if (aggressivePowerMgmt)
			wakeLockLevel = PowerManager.FULL_WAKE_LOCK; //to prevent background read failures on Huawei
		else // other vendors: partial lock only
			wakeLockLevel = PowerManager.PARTIAL_WAKE_LOCK;

		bgReadWakeLock = powerManager.newWakeLock(wakeLockLevel, "SoftAds:logikaToolboxPartialWL");
		wakeupWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SoftAds:logikaToolboxFullWL"); // to wakeup the device if it was not in use
	       
		try
		{
			ftdiManager = D2xxManager.getInstance(this);
		}
		catch (D2xxManager.D2xxException ex)
		{
			// A null ftdiManager means the FTDI driver is unavailable; connect asks for it again
			// for FTDI vendor IDs.
			ftdiManager=null;
		}

		readProgressHandler = new SptReader.ReaderProgress(){
			@Override
			public void onReadStarting(Meter m, String readSpeed) {
				MainActivity.instance.onReadStarted(m, readSpeed);
			}
			
			@Override
			public void onProgress(int Progress, String currSpeed) {
				MainActivity.instance.onReadProgress(Progress, currSpeed);
			}
							
			@Override
			public void onDone(SptReader.Result result, String resultDescription, Meter m, ByteArrayOutputStream stream) {
				// Balances the acquire in internalRead. The wakeup lock is held only while the
				// result is saved and shown, and the finally block always releases it.
				instance.bgReadWakeLock.release();

				instance.wakeupWakeLock.acquire();

				try {
					// Clearing the channel lets the next connect open a fresh one, because connect
					// returns early while mChannel is set.
					mChannel = null;

					if (result == SptReader.Result.Success) {
						//try to save file
						try {
							String extStor = Environment.getExternalStorageDirectory().toString();
							String appDir = ToolboxApp.instance.getResources().getString(R.string.app_directory);

							// Files go under storage/appDir/yyyy-MM-dd/, so each day's reads share
							// one folder.
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
							String dateDir = df.format(Calendar.getInstance().getTime());
							File dir = new File(extStor + "/" + appDir + "/" + dateDir + "/");

							if (!dir.exists()) {
								if (!dir.mkdirs())
									throw new Exception("ошибка создания каталога для сохранения файлов (нет прав на доступ к памяти?)");
							}

							String fileName = SptReader.getFileName(dir.getAbsolutePath(), m, readAL);
							File f = new File(fileName);
							if (f.exists()) // remove old file (if exsists
							{
								// The MediaStore row is deleted together with the file so that the
								// media index keeps no stale entry before the rescan below.
								f.delete();
							                                      //try to remove from MediaStore too to avoid future rescans
								getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?",
										new String[]{f.getAbsolutePath()});


								if (!f.createNewFile())
									throw new Exception("ошибка записи файла");
							}

							SptReader.saveFileAsGZIP(stream, f);
						LLog.Log(LLog.EventType.evtInfo, String.format("данные записаны в файл \"%s/%s\"", appDir, f.getName()));
						MediaScannerConnection.scanFile(MainActivity.instance, new String[]{f.getAbsolutePath()}, null, null); //rescan media store

						MainActivity.instance.showNotification(f);
						}catch(Exception ex)
						{
							LLog.Log(LLog.EventType.evtError, String.format("ошибка сохранения файла: %s", ex.getMessage()));
						}
					} else if (result == SptReader.Result.Failure) {
						//report failure
						MainActivity.instance.showErrorNotification(resultDescription);
					}

					MainActivity.instance.onReadDone();

				}finally {
					instance.wakeupWakeLock.release();
					mSPTReader = null;
				}
			}
		};

		// instance is set last. Callbacks above read it lazily, so they must not run before
		// onCreate finishes.
		instance=this;
	}

	/**
	 * <p>Reads the list of supported USB serial devices from {@link R.xml#device_filter}</p>
	 */
	private void readSupportedAdaptersList() {
		// The parser walks the whole XML and adds one entry for each usb-device tag. Both
		// attributes are parsed as decimal integers. Any parse error ends the walk and keeps the
		// entries read so far.
		mSupportedAdapters.clear(); //just robustness

		XmlPullParser xpp = getResources().getXml(R.xml.device_filter);

		try {
			while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT)
			{
				if (xpp.getEventType()==XmlPullParser.START_TAG)
				{
					if (xpp.getName().equals("usb-device"))
					{
						int vid=Integer.parseInt(xpp.getAttributeValue(null, "vendor-id"));
						int pid=Integer.parseInt(xpp.getAttributeValue(null, "product-id"));

						mSupportedAdapters.add(new adapterIdent(vid, pid));

					}
				}
				xpp.next();
			} //while End of doc
		} catch (Exception ex)
		{
			//just ignore....
		}
	}

	/**
	 * Returns the first attached device whose IDs are in the supported list, or null. With several
	 * matches, the order follows the manager's device map.
	 */
	UsbDevice checkSupportedUsbDeviceAttached()
	{
		UsbDevice [] devList = mUsbManager.getDeviceList().values().toArray(new UsbDevice[0]);

		for (int i = 0; i < devList.length; i++)
		{
			adapterIdent ai = new adapterIdent(devList[i].getVendorId(), devList[i].getProductId());
			if (mSupportedAdapters.contains(ai)) { //supported device found
				return devList[i];
			}
		}
		return null;
	}

	/**
	 * узнает издателя и наименование устройства USB (для подтверждения lvid и pid для конкретной модели платы)
	 */
	void describeUsbDevice(UsbDevice device, AtomicReference<String> manufacturer, AtomicReference<String> product)
	{
		UsbDeviceConnection connection = mUsbManager.openDevice(device);
		if (connection == null) {
			return;
		}
		UsbInterface intf = device.getInterface(0);

		connection.claimInterface(intf, true);
		byte[] rawDescs = connection.getRawDescriptors();
		//"Only rudimentary parsing of the descriptors is possible"

		// device descriptor: iManufacturer string index at offset 14, iProduct at offset 15;
		// the strings are then fetched with GET_DESCRIPTOR (string type 0x03) as UTF-16LE
		try {
			byte[] buffer = new byte[255];
			int idxMan = 0;
			int idxPrd = 0;
			int rdo;

			// These are the iManufacturer and iProduct indexes from the device descriptor. The
			// first two bytes of each returned string descriptor hold the length and type, which
			// is why decoding starts at offset 2.
			idxMan = rawDescs[14];
			idxPrd = rawDescs[15];

		             //get Manufacturer
			rdo = connection.controlTransfer(UsbConstants.USB_DIR_IN, 0x06, 0x300 | idxMan, 0,
					buffer, 0xFF, 0);
			// rdo is the byte count of the transfer. For example, 2 header bytes plus "LOGIKA" in
			// UTF-16LE gives 14, so 12 bytes are decoded; a failed transfer gives an empty string.
			String mfg = new String(buffer, 2, Math.max(rdo - 2, 0), "UTF-16LE");
			manufacturer.set(mfg);

			//get Product
			rdo = connection.controlTransfer(UsbConstants.USB_DIR_IN, 0x06, 0x300 | idxPrd, 0, buffer,
					0xFF, 0);
			String prod = new String(buffer, 2, Math.max(rdo - 2, 0), "UTF-16LE");
			product.set(prod);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			// the driver opens the device again for the read
			connection.releaseInterface(intf);
			connection.close();
		}
	}

	
	/**
	 * Returns true only if permission is already held. Otherwise it opens the OS dialog and
	 * returns false, and the result later arrives as ACTION_USB_PERMISSION in the receiver.
	 */
	boolean checkUsbPermission(UsbDevice udev) {
		synchronized (this) {
			boolean hasPermission = mUsbManager.hasPermission(udev);
			
		    if( !hasPermission )
		    {
		        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		        mUsbManager.requestPermission(udev, mPermissionIntent);
		        return false;
		    }
		    return hasPermission;
		}
	}

	

	/**
	 * Does nothing while a channel is open, so a repeated read request cannot open the adapter
	 * twice.
	 */
	void connect() throws Exception {
		if(mChannel!= null) return;

		mUsbSerialDevice = checkSupportedUsbDeviceAttached();

		if (mUsbSerialDevice == null) //no device
		{
			MainActivity.instance.portButtonClick(null);
			return;
		}

		if (!checkUsbPermission(mUsbSerialDevice)) return; //user must explicitly confirm in OS dialog, retry will come later via callback

		// Any FTDI vendor ID opens device index 0 with a 3 s read timeout. STM devices are used
		// only with the SPT940 CDC product ID.
		if (mUsbSerialDevice.getVendorId() == VENDOR_ID_FTDI) {
			if (ftdiManager == null) ftdiManager = D2xxManager.getInstance(this);
			ftdiManager.addUsbDevice(mUsbSerialDevice);
			D2xxManager.DriverParameters drp = new D2xxManager.DriverParameters();
			drp.setReadTimeout(3000);
			FT_Device mFTDevice = ftdiManager.openByIndex(this, 0, drp);
			mChannel = new FtdiSerialChannel(mFTDevice);
		}
		else if (mUsbSerialDevice.getVendorId() == VENDOR_ID_STM && mUsbSerialDevice.getProductId() == PRODUCT_ID_LOGIKA_940_CDC)
		{
			UsbDeviceConnection usbDC = mUsbManager.openDevice(mUsbSerialDevice);
			CDCSerialDevice cdcDev = new CDCSerialDevice(mUsbSerialDevice, usbDC);
			mChannel = new CdcAcmUsbChannel(cdcDev);
		}

		// If neither branch created a channel, the reader still starts, with mChannel null.
		internalRead(true);
	}
		
	/**
	 * readAL must be set before connect, because the reader and the saved file name both read it.
	 */
	void doRead(boolean readAll)
	{		
		readAL = readAll;
		try {
			internalRead(false);
		} catch (Exception e) {
			LLog.Log(LLog.EventType.evtError, "Exception: " + e.getMessage());
		}			
	}
	
	/**
	 * The two-step call makes every read go through connect, which opens the channel first and
	 * then calls back here with true.
	 */
	void internalRead(boolean calledFromConnect) throws Exception
	{	
		if(!calledFromConnect){
			connect();
			return;
		}

		MainActivity.instance.spinner.setVisibility(View.VISIBLE);
		// This acquire is released in onDone, so every started reader must eventually report done.
		instance.bgReadWakeLock.acquire();			
		loggerInstance = new LLog();
		mSPTReader = new SptReader(mChannel, readProgressHandler, loggerInstance, readAL, mDetectedUsbMeter);
		mSPTReader.start();
	}
	
}
