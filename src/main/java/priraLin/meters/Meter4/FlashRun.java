/*
 * Flash address range; Meter4L treats end as inclusive when counting pages.
 */
package priraLin.meters.Meter4;

public class FlashRun {
    final public int start;
    final public int end;

    public FlashRun(int Start, int End) {
        start = Start;
        end = End;
    }
}
