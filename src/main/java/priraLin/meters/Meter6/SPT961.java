/*
 * Default 961 class, built when no model suffix matches; mModel is left unset.
 */
package priraLin.meters.Meter6;

public class SPT961 extends Meter6{
	@Override
	public String getName() {
		return "СПТ961";
	}
	
}
