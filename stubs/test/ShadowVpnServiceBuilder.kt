// Robolectric shadow of android.net.VpnService.Builder, standing in for the TUN device: the
// String forms go to the InetAddress ones, an app must be installed, and establish() opens a
// read-write descriptor on a temp file, or gives null while a test has set revoked.
package com.evneza.proxy

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = installed(packageName)

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = installed(packageName)

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (revoked) null else ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    private fun installed(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return builder
    }

    companion object {
        var revoked = false
    }
}
