/*
 * Describes a Meter4L device: its name, its two flash-run tables, a fixed 2400 speed with no
 * speed-up, and identification from a string parameter at offset 0x30 of flash page 8, with an
 * empty model.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPG741 extends Meter4L
{
	public static final int Ident = 18217;

	static final FlashRun[] alBlocks = { new FlashRun(0, 97407) };
	static final FlashRun[] mhBlocks = { new FlashRun(0,18495), new FlashRun(78912, 97407) };

	@Override
	public String getName()
	{
		return "СПГ741";
	}

	@Override
	public FlashRun[] getFlashRunsAL()
	{
		return alBlocks;
	}

	@Override
	public FlashRun[] getFlashRunsMH()
	{
		return mhBlocks;
	}

	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(2400);
		return false;
	}

	@Override
	public void Identify() throws Exception {
		mID = getStringParameter(ReadFlashPages(0x8, 1), 0x30);
		mModel = "";
	}

}
