package priraLin;

/**
 * Receives info, error and warning messages as plain strings.
 */
public interface LogIntf {
    void i(String info);
    void e(String error);
    void w(String warn);
}
