/*
 * Legacy 762 class with a decade archive, so ReadADSFile dumps it.
 */
package priraLin.meters.Meter6;

public class SPG762 extends Meter6{
	@Override
	public String getName() {
		return "СПГ762";
	}

	@Override
	protected boolean hasDecadeArchive() {
		return true;
	}
}
