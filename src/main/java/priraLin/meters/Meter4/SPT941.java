/*
 * Describes a Meter4L device with fixed 2400 speed. Its ID is the float at offset 0xC of flash
 * page 1, decoded by MicrochipFloat and truncated to an integer string.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT941 extends Meter4L
{
	public static final int Ident = 21545;
	

	static final FlashRun[] alBlocks = { new FlashRun(0, 55423) };
	static final FlashRun[] mhBlocks = { new FlashRun(0,5887), new FlashRun(40448, 55423) };
	@Override
	public String getName() {
		return "СПТ941";
	}

	@Override
	public FlashRun[] getFlashRunsAL() {
		return alBlocks;
	}	

	@Override
	public FlashRun[] getFlashRunsMH() {
		return mhBlocks;
	}	

	@Override
	public void Identify() throws Exception {
		byte[] fpb = ReadFlashPages(0x1, 0x1);
		float fID = new MicrochipFloat( fpb, 0xC ).toFloat();
		this.mID = Integer.toString( (int)fID );
		this.mModel = "";
	}

	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(2400);
		return false;
	}
	
}
