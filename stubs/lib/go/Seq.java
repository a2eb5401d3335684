package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gomobile runtime (go.Seq) that the generated package sag is written against.
 * The real one loads the Go library and keeps references alive across the language boundary; here
 * there is no Go side, so it only keeps the reference bookkeeping: how many Go references each
 * refnum holds and which Java object tracks it.
 */
public final class Seq {
    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> goRefs = new HashMap<>();
    private static final Map<Integer, Proxy> tracked = new HashMap<>();

    private Seq() {}

    /** Forces class initialization; the real runtime loads its native library here. */
    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        tracked.put(refnum, obj);
    }
}
