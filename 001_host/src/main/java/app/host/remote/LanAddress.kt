/*
 * Picks an IPv4 address of this machine that a device on the same network can reach, skipping
 * interfaces that are down, loopback or virtual, and link-local addresses.
 */
package app.host.remote

import java.net.Inet4Address
import java.net.NetworkInterface

/** The desktop's address on the local network, shown in the pairing QR. */
object LanAddress {
    /** The first site-local IPv4 address of an up, non-loopback interface, else any such IPv4. */
    fun firstIPv4(): String? {
        // Errors while listing interfaces or reading their flags count as no interfaces or as
        // excluded, so the result is null instead of an exception.
        val addresses = runCatching { NetworkInterface.getNetworkInterfaces().toList() }.getOrDefault(emptyList())
            .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
        return (addresses.firstOrNull { it.isSiteLocalAddress } ?: addresses.firstOrNull())?.hostAddress
    }
}
