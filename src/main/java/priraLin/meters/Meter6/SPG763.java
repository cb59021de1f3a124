/*
 * Legacy 763 class with a decade archive, so ReadADSFile dumps it.
 */
package priraLin.meters.Meter6;

public class SPG763 extends Meter6{
	@Override
	public String getName() {
		return "СПГ763";
	}

	@Override
	protected boolean hasDecadeArchive() {
		return true;
	}
}
