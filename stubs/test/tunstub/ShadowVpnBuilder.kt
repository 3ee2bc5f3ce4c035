// Stand-in for the tun device: Robolectric has none, so its VpnService.Builder.establish() returns
// null. This shadow hands back one end of a pipe instead. Loaded with @Config(shadows = [...]) by
// the start launcher and by the tests that connect.
package tunstub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        // Reads end at once, unlike Android's tun descriptor carrying packets.
        write.close()
        return read
    }
}
