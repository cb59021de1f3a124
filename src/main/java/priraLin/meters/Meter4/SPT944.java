/*
 * Sets up the Meter4M base for the 944 device: one TV, a 57600 speed ceiling, a control archive,
 * seven tag blocks and per-archive capacities.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT944 extends Meter4M{
	public static final int Ident = 0x542C;

	@Override
	public String getName() {
		return "СПТ944";
	}

	@Override 
	protected void getIdentOrds(int[] ordinals) {
		ordinals[0] = 59;
	}
	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		// The ceiling is written into refMaxSpeed, and the true result reports that speed-up is
		// available.
		refMaxSpeed.set(57600);
		return true;
	}
	@Override
	protected boolean supportsCompression() {
		// Unlike SPT941_20 and SPT943M, this class reports compression as supported.
		return true;
	}
	@Override
	protected boolean hasControlArchive() {
		return true;
	}
	@Override
	protected TagBlock[] getADSTagBlocks() {
		return new TagBlock[]{
			new TagBlock(0,0,0,172),
			new TagBlock(100,1,0,74),
			new TagBlock(200,2,0,74),
			new TagBlock(3,new String[]{"8224","1024","1025"}),
			new TagBlock(3,0,2048,24),
			new TagBlock(103,1,2048,8),
			new TagBlock(203,2,2048,8),
		};
	}
	@Override
	protected int getArchiveCapacity(int arcID) {
		switch(arcID) {
		case ARCHIVE_HOUR: return 2000;
		case ARCHIVE_DAY: return 400;
		case ARCHIVE_MONTH: return 100;
		// The IZM archive holds as many records as the hour archive.
		case ARCHIVE_IZM: return 2000;
		// The NS archive is twice as deep as the IZM archive.
		case ARCHIVE_NS: return 4000;
		case ARCHIVE_CTRL: return 400;
		// Unknown archive ids yield 0.
		default: return 0;
		} 
	}
	@Override
	protected int getTVCount() {
		return 1;
	}

	
}
