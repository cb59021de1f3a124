/*
 * Configures Meter4M for a single-channel device with a control archive and no compression.
 * Identity comes from tag 0x29, and speed-up goes up to 57600.
 */
package priraLin.meters.Meter4;

import java.util.concurrent.atomic.AtomicInteger;

public class SPT940 extends Meter4M
{
	public static final int Ident = -28120;

	@Override
	public String getName() {
		return "СПТ940";
	}


	public SPT940()
	{
		this.mModel = "";
	}
	
	@Override
	protected void getIdentOrds(int[] outOrds) {
		outOrds[0] = 0x29;
	}

	@Override
	public boolean supportsSpeedUp(AtomicInteger refMaxSpeed) {
		refMaxSpeed.set(57600);
		return true;
	}

	@Override
	protected boolean hasControlArchive() {
		return true;
	}

	@Override
	protected TagBlock[] getADSTagBlocks() {
	return new TagBlock[] {
			// tv1
			new TagBlock(0, 0, 0, 200),
			// general
			new TagBlock(3, new String[] { "8224", "1024", "1025"} ),
			new TagBlock(3, 0, 2048, 32),
	};
	}

	protected int getArchiveCapacity( int ArType )
	{
		switch (ArType) {
			case ARCHIVE_HOUR:
				return 2016;
			case ARCHIVE_DAY:
				return 400;
			case ARCHIVE_MONTH:
				return 100;
			case ARCHIVE_IZM:
				return 2000;
			case ARCHIVE_NS:
				return 2000;
			case ARCHIVE_CTRL:
				return 400;
		}
		
		return 0;
	}

	@Override
	protected int getTVCount() {
		return 1;
	}
	
	@Override
	protected boolean supportsCompression() {
		return false;
	}


}
