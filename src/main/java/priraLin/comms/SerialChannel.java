/*
 * Adds a baud rate to the channel: SetParameters rejects data bits outside 7–8, parity other than
 * N, E or O, or stop bits outside 1–2, then keeps only the baud rate.
 */
package priraLin.comms;

public abstract class SerialChannel extends CommChannel {
    protected int mBaudRate;

    public int getBaudRate() {
        return mBaudRate;
    }

    public void SetParameters(int baudrate, int databits, char parity, int stopbits) throws Exception {
        if (databits < 7 || databits > 8 ||
                (parity != 'N' && parity != 'E' && parity != 'O') ||
                stopbits < 1 || stopbits > 2) {
            throw new IllegalArgumentException("wrong serial parameter(s)");
        }
        mBaudRate = baudrate;
    }
}
