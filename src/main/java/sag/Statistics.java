/*
 * Proxies a native statistics record, identified by refnum, whose four fields are read and written
 * through native accessors: address, packet loss, packets received and packets sent. An instance
 * is either created fresh through __New or adopted from an existing refnum, and both paths
 * register it with go.Seq. equals, hashCode and toString are composed in Java from the four
 * getters.
 */
package sag;

public final class Statistics implements go.Seq.Proxy {
    private final int refnum;

    static {
        // Forces Sag's static block, and with it go.Seq setup and _init, before any native
        // accessor here is used.
        sag.Sag.touch(); // for loading the native library
    }

    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts an existing native refnum rather than allocating a new object.
     */
    Statistics(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

    public Statistics() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }

    private static native int __New();

    // Common methods for all Go objects.

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Statistics)) {
            return false;
        }
        Statistics that = (Statistics)o;
        // Compares the four values by content, reading each through a native call, so equality
        // does not depend on refnum identity.
        if (this.getPacketsRecv() != that.getPacketsRecv()) {
            return false;
        }
        if (this.getPacketsSent() != that.getPacketsSent()) {
            return false;
        }
        if (this.getPacketLoss() != that.getPacketLoss()) {
            return false;
        }
        String thisAddr = this.getAddr();
        String thatAddr = that.getAddr();
        if (thisAddr == null) {
            if (thatAddr != null) {
                return false;
            }
        } else if (!thisAddr.equals(thatAddr)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boxes the same four values that equals uses, with PacketLoss becoming a Double, so the
        // hash follows any setter change.
        return java.util.Arrays.hashCode(new Object[] {getPacketsRecv(), getPacketsSent(), getPacketLoss(), getAddr()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Every entry ends with a comma, the last one included, so the text closes with ",}".
        b.append("Statistics").append("{");
        b.append("PacketsRecv:").append(getPacketsRecv()).append(",");
        b.append("PacketsSent:").append(getPacketsSent()).append(",");
        b.append("PacketLoss:").append(getPacketLoss()).append(",");
        b.append("Addr:").append(getAddr()).append(",");
        return b.append("}").toString();
    }

    public final native String getAddr();
    public final native void setAddr(String v);

    public final native double getPacketLoss();
    public final native void setPacketLoss(double v);

    public final native long getPacketsRecv();
    public final native void setPacketsRecv(long v);

    public final native long getPacketsSent();
    public final native void setPacketsSent(long v);

}
