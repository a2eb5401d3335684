package host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the tunnel-device stand-in: Robolectric's ParcelFileDescriptor can't detachFd (the JVM's
 * FileDescriptor lacks Android's owner ids), so this hands the raw descriptor over as Android does:
 * the caller owns it from then on, and closing the ParcelFileDescriptor no longer closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelDescriptor extends ShadowParcelFileDescriptor {
    /** Keeps detached files reachable, so that collecting them does not close their descriptors. */
    private static final List<Object> detached = new CopyOnWriteArrayList<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached.add(ReflectionHelpers.getField(this, "file"));
        ReflectionHelpers.setField(this, "file", null);
        return fd;
    }
}
