/*
 * Marker base; ReadADSFile also reads second-circuit dates and totals for subclasses.
 */
package priraLin.meters.Meter6;

public abstract class Meter6N extends Meter6 {

}
