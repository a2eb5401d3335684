package sag;

/**
 * Java handle for a Go IPNetwork, identified by refnum. Returned by Sag.parseIPNetwork.
 */
public final class IPNetwork implements go.Seq.Proxy {
    private final int refnum;

    static {
        sag.Sag.touch(); // for loading the native library
    }

    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }

    IPNetwork(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
}
