/*
 * Sets up the Meter4M base for a 943 revision with two TVs: a 19200 speed ceiling, no compression,
 * a control archive, six tag blocks and per-archive record capacities.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT943M extends Meter4M{
	/**
	 * Same value as SPT943.Ident, so this constant alone does not tell the two classes apart.
	 */
	public static final int Ident = 0x542B;

	@Override
	public String getName() {
		return "СПТ943r3";
	}

	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(19200);
		return true;
	}
	@Override 
	protected void getIdentOrds(int[] ordinals) {
		ordinals[0] = 7;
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
		// A new array is built on each call.
		return new TagBlock[]{
			new TagBlock(0,0,0,64),
			new TagBlock(100,1,0,64),
			new TagBlock(200,2,0,64),
			new TagBlock(3,new String[]{"8224","1024","1025","0.2048"}),
			new TagBlock(103,1,2048,16),
			new TagBlock(203,2,2048,16),
		};
	}
	@Override
	protected int getArchiveCapacity(int arcID) {
		switch(arcID) {
		case ARCHIVE_HOUR: return 2000;
		case ARCHIVE_DAY: return 400;
		case ARCHIVE_MONTH: return 100;
		case ARCHIVE_IZM: 
		// The IZM and NS archives share a capacity of 1024.
		case ARCHIVE_NS: return 1024;
		case ARCHIVE_CTRL: return 400;
		// Any other archive id gets capacity 0.
		default: return 0;
		} 
	}
	@Override
	protected int getTVCount() {
		return 2;
	}
}
