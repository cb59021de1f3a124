package priraLin;

/**
 * Callback that receives the total and completed block counts during a device read.
 */
public interface ReadProgressIntf {
    void OnProgress(int BlocksTotal, int BlocksRead);
}
