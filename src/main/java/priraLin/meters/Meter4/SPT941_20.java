/*
 * Sets up the Meter4M base for the 941 device with its model fixed to "20": one TV, a 57600 speed
 * ceiling, no compression, a control archive and set record capacities per archive.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT941_20 extends Meter4M{
	public static final int Ident = -28119;

	@Override
	public String getName() {
		return "СПТ941";
	}
	
	/**
	 * The model is assigned here and not read from the device, so every instance reports "20".
	 */
	public SPT941_20(){
		mModel="20";
	}
	@Override 
	protected void getIdentOrds(int[] ordinals) {
		ordinals[0] = 58;
	}
	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(57600);
		return true;
	}
	@Override
	protected boolean supportsCompression() {
		return false;
	}
	@Override
	protected boolean hasControlArchive() {
		return true;
	}
	@Override
	protected TagBlock[] getADSTagBlocks() {
		return new TagBlock[]{
			new TagBlock(0,0,0,200),
			new TagBlock(3,new String[]{"8224","1024","1025"}),
			new TagBlock(3,0,2048,32),
		};
	}
	@Override
	protected int getArchiveCapacity(int arcID) {
		switch(arcID) {
		// 24*12*7 = 2016 records for the hourly archive.
		case ARCHIVE_HOUR: return 24*12*7;
		case ARCHIVE_DAY: return 400;
		case ARCHIVE_MONTH: return 100;
		case ARCHIVE_IZM: 
		case ARCHIVE_NS: return 2000;
		case ARCHIVE_CTRL: return 400;
		// Any archive id not listed gets capacity 0.
		default: return 0;
		} 
	}
	@Override
	protected int getTVCount() {
		return 1;
	}

}
