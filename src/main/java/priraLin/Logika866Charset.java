package priraLin;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * The meters' 866 code page, in which SPBus text comes; the work is handed on to the IBM866
 * charset of the runtime.
 */
public class Logika866Charset extends Charset {
    /**
     * Charset.forName throws when the class loads if the runtime has no IBM866.
     */
    static final Charset IBM866 = Charset.forName("IBM866");

    public Logika866Charset() {
        // No aliases are given; decoding and encoding go to IBM866, so bytes map exactly as IBM866
        // maps them.
        super("x-Logika-866", null);
    }

    @Override
    public boolean contains(Charset cs) {
        return IBM866.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return IBM866.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return IBM866.newEncoder();
    }
}
