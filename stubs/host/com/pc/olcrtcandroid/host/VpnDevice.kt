/*
 * Stand-in for the phone's VPN device under Robolectric, whose VpnService.Builder has no device
 * behind it: the builder keeps what it is given and establish() opens a file that stands for the
 * tun interface (ShadowDupParcelFileDescriptor gives it a real duplicate).
 */
package com.pc.olcrtcandroid.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** What the app asked of the VPN device when it established the interface. */
data class VpnInterface(
    val session: String?,
    val mtu: Int,
    val addresses: List<String>,
    val routes: List<String>,
    val dnsServers: List<String>,
    val disallowedApplications: List<String>,
    val device: File,
)

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private var session: String? = null
    private var mtu = 0
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        return builder.also { this.mtu = mtu }
    }

    /**
     * Any address and prefix are recorded, where Android throws IllegalArgumentException on a bad
     * one.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    /**
     * No check that the package is installed, where Android throws
     * PackageManager.NameNotFoundException.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    /**
     * Always gives a descriptor, where Android gives null when the app is not prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        established = VpnInterface(session, mtu, addresses.toList(), routes.toList(), dnsServers.toList(), disallowed.toList(), device)
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The interface established last; a host or test clears it before a run. */
        @Volatile
        var established: VpnInterface? = null
    }
}
