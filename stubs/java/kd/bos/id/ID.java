// Stand-in for the Cosmic platform's id generator (kd.bos.id.ID): unique, increasing long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long now = System.currentTimeMillis() << 12;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }
}
