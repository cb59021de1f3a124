/*
 * 961 class for ".M" model strings, with either a Latin or a Cyrillic M.
 */
package priraLin.meters.Meter6;

public class SPT961M extends Meter6{
	
	@Override
	public String getName() {
		return "СПТ961\u041c";
	}
}
