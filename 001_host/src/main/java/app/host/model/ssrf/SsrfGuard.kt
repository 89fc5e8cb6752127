/*
 * Checks a URL before an outbound call: it parses the URL, requires an http or https scheme and a
 * host, and then, unless private hosts are allowed, resolves the host and rejects the URL if any
 * resolved address is non-public. Every outcome is Allowed or Rejected with a reason that can be
 * shown.
 */
package app.host.model.ssrf

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI

/**
 * Guards outbound HTTP calls against server-side request forgery: only http(s) URLs with a host
 * are allowed, and a host resolving to a loopback, private, link-local, multicast or unspecified
 * address is refused unless the caller allows private hosts.
 */
object SsrfGuard {
    sealed class Result {
        data object Allowed : Result()
        data class Rejected(val reason: String) : Result()
    }

    fun validate(url: String, allowPrivateHosts: Boolean): Result {
        // A URI syntax error becomes a rejection rather than an exception.
        val uri = runCatching { URI(url) }.getOrNull() ?: return Result.Rejected("malformed URL")
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return Result.Rejected("scheme must be http or https")
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return Result.Rejected("URL has no host")
        // When private hosts are allowed, the host is never resolved, so no DNS lookup takes
        // place.
        if (allowPrivateHosts) return Result.Allowed
        // A host that cannot be resolved is rejected, not allowed.
        val addresses = runCatching { InetAddress.getAllByName(host).toList() }.getOrNull()
            ?: return Result.Rejected("host cannot be resolved: $host")
        // Every resolved address is checked; a single non-public address is enough to reject, and
        // the first one found is named in the reason.
        val blocked = addresses.firstOrNull { isPrivate(it) }
        return if (blocked != null) Result.Rejected("host resolves to a non-public address: ${blocked.hostAddress}") else Result.Allowed
    }

    /**
     * The JDK flags cover loopback, site-local (10/8, 172.16/12, 192.168/16), link-local, wildcard
     * and multicast addresses; the byte tests below add ranges that those flags miss.
     */
    private fun isPrivate(a: InetAddress): Boolean {
        if (a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress ||
            a.isAnyLocalAddress || a.isMulticastAddress
        ) return true
        val b = a.address
        // 100.64.0.0/10 (carrier-grade NAT) and fc00::/7 (unique local IPv6) are private too.
        if (a is Inet4Address) return (b[0].toInt() and 0xff) == 100 && (b[1].toInt() and 0xc0) == 64
        // For IPv6, the top seven bits 1111110 select fc00::/7; for example, fd12:: has first byte
        // 0xfd, which masks to 0xfc.
        return (b[0].toInt() and 0xfe) == 0xfc
    }
}
