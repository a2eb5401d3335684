/*
 * Proxies a pinger object that lives on the native Go side and is known here only by an int
 * refnum. A new instance either asks native code for a fresh object through __New or adopts a
 * refnum handed over by native code, and both paths register the proxy with go.Seq. Field
 * accessors plus run, stop, addr, setAddr and statistics all cross into native code. Only equals,
 * hashCode and toString run in Java, and they are assembled from the field getters.
 */
package sag;

public final class Pinger implements go.Seq.Proxy {
    private final int refnum;

    static {
        // Touching Sag runs its static block, which sets up go.Seq before calling _init, so every
        // native method here runs after that setup.
        sag.Sag.touch(); // for loading the native library
    }

    /**
     * Adds one Go-side reference for this refnum, tied to this proxy, and returns the number so it
     * can be passed across to native code.
     */
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts a refnum that native code already holds instead of allocating a new object.
     */
    Pinger(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

    public Pinger() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }

    private static native int __New();

    // Common methods for all Go objects.

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Pinger)) {
            return false;
        }
        Pinger that = (Pinger)o;
        // Equality is by value, not by refnum. Two distinct native objects with the same six
        // numeric and boolean fields and equal Source strings compare equal, and each comparison
        // reads the fields again through native calls.
        if (this.getCount() != that.getCount()) {
            return false;
        }
        if (this.getDebug() != that.getDebug()) {
            return false;
        }
        if (this.getPacketsSent() != that.getPacketsSent()) {
            return false;
        }
        if (this.getPacketsRecv() != that.getPacketsRecv()) {
            return false;
        }
        if (this.getSize() != that.getSize()) {
            return false;
        }
        if (this.getTracker() != that.getTracker()) {
            return false;
        }
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        // A null Source equals only another null Source.
        if (thisSource == null) {
            if (thatSource != null) {
                return false;
            }
        } else if (!thisSource.equals(thatSource)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares, boxed into an array, so the hash
        // changes whenever a setter changes one of them.
        return java.util.Arrays.hashCode(new Object[] {getCount(), getDebug(), getPacketsSent(), getPacketsRecv(), getSize(), getTracker(), getSource()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Every entry, the last included, is followed by a comma, so the text always ends with
        // ",}".
        b.append("Pinger").append("{");
        b.append("Count:").append(getCount()).append(",");
        b.append("Debug:").append(getDebug()).append(",");
        b.append("PacketsSent:").append(getPacketsSent()).append(",");
        b.append("PacketsRecv:").append(getPacketsRecv()).append(",");
        b.append("Size:").append(getSize()).append(",");
        b.append("Tracker:").append(getTracker()).append(",");
        b.append("Source:").append(getSource()).append(",");
        return b.append("}").toString();
    }

    /**
     * addr and privileged are not compared in equals or shown in toString; only the getter fields
     * are.
     */
    public native String addr();

    public final native long getCount();
    public final native void setCount(long v);

    public final native boolean getDebug();
    public final native void setDebug(boolean v);

    public final native long getPacketsRecv();
    public final native void setPacketsRecv(long v);

    public final native long getPacketsSent();
    public final native void setPacketsSent(long v);

    public final native long getSize();
    public final native void setSize(long v);

    public final native long getTracker();
    public final native void setTracker(long v);

    public native boolean privileged();

    public final native String getSource();
    public final native void setSource(String v);

    public native Statistics statistics();

    /**
     * A native failure in setAddr reaches Java as a checked Exception rather than as a return
     * value.
     */
    public native void setAddr(String s) throws Exception;

    public native void setPrivileged(boolean b);

    public native void run();

    public native void stop();

}
