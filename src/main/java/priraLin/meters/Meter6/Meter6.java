/*
 * Base for meters reached over Bus6. fromParam099 maps a device string to a subclass, and
 * attachBus caches the bus as Bus6. ReadADSFile writes raw packet data for synchronous archives,
 * service archives, tags and totals into one stream and reports progress as it goes. attachBus
 * must run before Identify, getCurrentTime or ReadADSFile, since they all use b6.
 */
package priraLin.meters.Meter6;

import static priraLin.bus.Bus6.FindMarker;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import priraLin.ReadProgressIntf;
import priraLin.bus.Bus;
import priraLin.bus.Bus6;
import priraLin.bus.Bus6.Packet6;
import priraLin.meters.Meter;

public abstract class Meter6 extends Meter{
	
	/**
	 * Each depth is the number of slice requests ReadADSFile makes for that archive; the hour
	 * depth works out to 840.
	 */
	protected static final int DAY_ARCHIVE_DEPTH = 270;
	protected static final int HOUR_ARCHIVE_DEPTH = 35*24;
	protected static final int MONTH_ARCHIVE_DEPTH = 24;
	protected static final int DECADE_ARCHIVE_DEPTH = 24;
	
	protected static final int ARCHIVE_HOUR = 0xFFFA;
	protected static final int ARCHIVE_DAY = 0xFFFC;
	protected static final int ARCHIVE_MONTH = 0xFFFE;
	protected static final int ARCHIVE_DECADE = 0xFFF8;
	
	protected static final int ARCHIVE_IZM = 0x60;
	protected static final int ARCHIVE_PWR = 0x61;
	protected static final int ARCHIVE_NS = 0x62;
	
	Bus6 b6;
	
	@Override
	public void attachBus(Bus bus) {
		super.attachBus(bus);
		b6 = (Bus6)mBus;
	}
	@Override
	public void Identify() throws Exception {
		mID = b6.RequestParam(0x8, null);
	}
	
	/**
	 * The upper-cased string splits into a three-character device code and a three-character model
	 * part, so input shorter than six characters throws from substring. Example: "961.2v" gives
	 * model ".2V", but the original matches ".2v", so SPT961_1 with mModel "2" is built; "961.2V"
	 * gives SPT961_1n.
	 */
	public static Meter6 fromParam099(String param099) throws Exception{
		String s = param099.toUpperCase();
		String DeviceStr = s.substring(0,3), sModel = s.substring(3,6);
		if(DeviceStr.equals("961")) {
			Meter6 m;
			if(sModel.startsWith(".M")||sModel.startsWith(".\u041c")) {
				m = new SPT961M();
				m.mModel = "M";
			} else if(param099.substring(3,6).equals(".1v")||param099.substring(3,6).equals(".2v")) {
				m = new SPT961_1();
				m.mModel = sModel.substring(1, 2);
			} else if(sModel.equals(".1V")||sModel.equals(".2V")) {
				m = new SPT961_1n();
				m.mModel = sModel.substring(1, 2);
			} else {
				m = new SPT961();
			}
			return m;
			
		}
		if(DeviceStr.equals("962")) {
			Meter6 m = new SPT962();
			m.mModel="";
			return m;
		}
		if(DeviceStr.equals("963")) {
			Meter6 m = new SPT963();
			m.mModel="";
			return m;
		}
		if(DeviceStr.equals("761")||DeviceStr.equals("762")||DeviceStr.equals("763")) {
			@SuppressWarnings("rawtypes")
			Class[] legacy =  new Class[]{SPG761.class, SPG762.class, SPG763.class};
			@SuppressWarnings("rawtypes")
			Class[] newGen =  new Class[]{SPG761_1.class, SPG762_1.class, SPG763_1.class};
			@SuppressWarnings("rawtypes")
			Class[] devClasses;
			
			if(sModel.toUpperCase().equals(".1V")||sModel.toUpperCase().equals(".2V")) {
				devClasses = newGen;
			} else {
				devClasses = legacy;
			}
			
			// The third digit picks the class, '1' giving index 0, so "763" selects index 2. Only
			// the newer classes, chosen for ".1V" or ".2V", get mModel set.
			int idx = s.charAt(2) - 0x31;
			if(idx>=0 && idx<devClasses.length) {
				// Reflection needs each listed class to have an accessible no-arg constructor.
				Meter6 m = (Meter6) devClasses[idx].newInstance();
				if(devClasses==newGen) {
					m.mModel = sModel.substring(1,2);
				}
				return m;
			}
		}
		throw new Exception("неподдерживаемое устройство: "+s);
	}
	
	@Override
	public void ReadADSFile(OutputStream s, boolean readHours, ReadProgressIntf progressListener) throws Exception {
		final int[] syncArcIDs, syncArcLens;
		
		if(readHours) {
			syncArcIDs = new int[]{ARCHIVE_HOUR, ARCHIVE_DAY, ARCHIVE_DECADE, ARCHIVE_MONTH};
			syncArcLens = new int[]{HOUR_ARCHIVE_DEPTH, DAY_ARCHIVE_DEPTH, DECADE_ARCHIVE_DEPTH, MONTH_ARCHIVE_DEPTH};
		} else {
			syncArcIDs = new int[]{ARCHIVE_DAY, ARCHIVE_DECADE, ARCHIVE_MONTH};
			syncArcLens = new int[]{DAY_ARCHIVE_DEPTH, DECADE_ARCHIVE_DEPTH, MONTH_ARCHIVE_DEPTH};
		}
	
		int[] srvArcIDs = new int[]{ARCHIVE_IZM, ARCHIVE_PWR, ARCHIVE_NS};
		//просчитываем количество запросов
		int reqsTotal = 0;
		// Example: with hours and no decade archive there are 840+270+24 = 1134 slice requests.
		// The service share is 1134/20 = 56 and the extra share 1134/30 = 37, so the total is
		// 1134+168+37 = 1339.
		for(int arcIdx = 0; arcIdx<syncArcIDs.length;arcIdx++) {
			if(!hasDecadeArchive()&&syncArcIDs[arcIdx]==ARCHIVE_DECADE) continue;
			reqsTotal+=syncArcLens[arcIdx];
		}
		final int PERCENT_SERVICE_ARCHIVE = reqsTotal/20; //5% от запросов синхронного архива
		final int PERCENT_EXTRA_INFO = reqsTotal/30;
		reqsTotal+=3*PERCENT_SERVICE_ARCHIVE+PERCENT_EXTRA_INFO;
		int reqsDone = 0;
		progressListener.OnProgress(reqsTotal, reqsDone);
		//время счетчика
		Date meterTime = getCurrentTime();
		//дампим синхронизированный архив
		for(int arcIdx = 0; arcIdx<syncArcIDs.length;arcIdx++) {
			int arcID = syncArcIDs[arcIdx];
			
			if(!readHours&&arcID==ARCHIVE_HOUR) continue;
			if(!hasDecadeArchive()&&arcID==ARCHIVE_DECADE) continue; 
			
			Packet6 pkt = b6.ReadArchiveDescriptor(arcID);
			
			s.write(pkt.dump);
			
			// Slices start at the meter time. The same reference is both the start time and the
			// out-parameter, so each request starts from whatever value the previous one left in
			// it.
			AtomicReference<Date> prevPtr = new AtomicReference<Date>(meterTime);
			for(int r = 0;r<syncArcLens[arcIdx];r++){
				pkt = b6.ReadSlice(arcID, prevPtr.get(), prevPtr);
				int idx = FindMarker(pkt.dump, 0, pkt.dump.length, Packet6.DLE, (byte)0x02);
				int nRec = 0;
				// Stops on the second 0x0c or 0x0a byte after the marker, because the increment
				// runs only on such bytes. The step after the loop skips that byte, so only the
				// data past it is written.
				while(idx<pkt.dump.length&&(pkt.dump[idx]!=0x0c&&pkt.dump[idx]!=0x0a||++nRec!=2)) {
					idx++;
				}
				idx++;
				// Fewer than two such bytes means the scan reached the end of the packet.
				if(nRec!=2) {
					throw new Exception("нарушена структура пакета");
				}
				s.write(pkt.dump, idx, pkt.dump.length-idx);
				reqsDone++;
				progressListener.OnProgress(reqsTotal, reqsDone);
			}
			
		}
		
		//служебные архивы
		Calendar cFrom = Calendar.getInstance();
		cFrom.setTime(meterTime);
		// Service archives cover the six months before the meter time, and each one adds one
		// service share to the progress.
		cFrom.add(Calendar.MONTH, -6);

		
		for(int srvIdx = 0; srvIdx<srvArcIDs.length;srvIdx++) {
			Packet6 pkt = b6.ReadArchive(0, srvArcIDs[srvIdx], cFrom.getTime(), meterTime);
			s.write(pkt.dump);
			reqsDone+=PERCENT_SERVICE_ARCHIVE;
			progressListener.OnProgress(reqsTotal, reqsDone);
		}
			
		//Доп. информация
		Packet6 pkt = b6.ReadOrdinalTags(new int[7], new int[]{8,24,25,31,60,61,99}, new String[7]);
		s.write(pkt.dump);
		//дата и время начала заполнения архивов
		pkt = b6.ReadOrdinalTags(new int[]{1, 2, 3}, new int[]{301, 301, 301}, new String[3]);
		s.write(pkt.dump);
		//тотáли
		readTotalsBlock(s, new int[]{1, 2, 3,4,5,6}, new int[]{1,2,3});
		// Meter6N devices also get archive start dates and totals for the second circuit.
		if(this instanceof Meter6N) {
			//дата и время начала заполнения архивов 2-ого контура
			pkt = b6.ReadOrdinalTags(new int[]{4, 5, 6}, new int[]{301, 301, 301}, new String[3]);
			s.write(pkt.dump);
			//тотáли для 2-ого контура
			readTotalsBlock(s, new int[]{7, 8, 9,10,11,12}, new int[]{4,5,6});
		}
		//коррекция
		pkt = b6.ReadIndexTags(0, 54, 4, 3, new String[3]);
		s.write(pkt.dump);
		// All the tag reads count as a single extra-info share, reported once at the end.
		reqsDone+=PERCENT_EXTRA_INFO;
		progressListener.OnProgress(reqsTotal, reqsDone);

	}
	/**
	 * Issues one request per totals ordinal, listing every id with that ordinal repeated. Ordinals
	 * below 0x12c (300) use chids1 and the rest use chids2, so 160 goes with the six chids1 ids
	 * and 358 with the three chids2 ids.
	 */
	private void readTotalsBlock(OutputStream s, int[] chids1, int[] chids2) throws Exception{
		//тотáли
		int[] totalsOrds = new int[]{160,161,162,163,358,360,361,362};
		for(int i = 0;i<totalsOrds.length;i++) {
			int tto = totalsOrds[i];
			int[] chs = (tto<0x12c)?chids1:chids2;
			int[] ords = new int[chs.length];
			for(int z = 0;z<ords.length;z++) {
				ords[z] = tto;
			}
			Packet6 pkt = b6.ReadOrdinalTags(chs, ords, new String[ords.length]);
			s.write(pkt.dump);
		}
		
	}
	/**
	 * By default there is no decade archive; the legacy SPG761, SPG762 and SPG763 classes return
	 * true.
	 */
	protected boolean hasDecadeArchive() {
		return false;
	}
	/**
	 * Two-digit years below 95 map to 20xx and 95 to 99 map to 19xx, so 24 gives 2024 and 97 gives
	 * 1997; values of 100 or more pass through unchanged.
	 */
	public static int NormalizeYear(int year) {
		if(year<95) { 
			year+=2000;
		} else if(year>=95&&year<100) { 
			year+=1900;
		}
		return year;
	}
	/**
	 * Reads ordinals 60 and 61 on id 0 as date and time strings. It parses two-digit fields at
	 * positions 0, 3 and 6, so any separator works, and subtracts one from the month because
	 * Calendar months start at zero.
	 */
	public Date getCurrentTime() throws Exception{
		String[] vals = new String[2];
		b6.ReadOrdinalTags(new int[]{0,0},new int[]{60,61},vals);
		String sDate = vals[0];
		String sTime = vals[1];
		int 	day = Integer.parseInt(sDate.substring(0, 2)),
				mon = Integer.parseInt(sDate.substring(3, 5)),
				year = Integer.parseInt(sDate.substring(6, 8)),
				hour = Integer.parseInt(sTime.substring(0, 2)),
				min = Integer.parseInt(sTime.substring(3, 5)),
				sec = Integer.parseInt(sTime.substring(6, 8));
		year = Meter6.NormalizeYear(year);
		Calendar ct = Calendar.getInstance();
		ct.set(year, mon-1, day, hour, min, sec);
		return ct.getTime();
	}
}
