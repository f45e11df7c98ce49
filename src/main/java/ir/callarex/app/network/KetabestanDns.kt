/*
 * Resolves host names for OkHttp, giving one configured host a chain of fallbacks when the
 * platform resolver fails. Every lookup goes to Dns.SYSTEM first, and any other host gets that
 * result or error unchanged. For the configured host, successful answers are kept in a shared
 * concurrent cache for ten minutes. When the system lookup fails, the code tries that cache, then
 * a hand-built UDP A-record query to each public resolver in turn, then a fixed last-known
 * address, and only then throws. Queries and replies are encoded and decoded here, with bounds
 * checks that turn malformed replies into UnknownHostException.
 */
package ir.callarex.app.network

import android.net.TrafficStats
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import okhttp3.Dns

object KetabestanDns : Dns {
    private const val TAG = "KETABESTAN_DNS"
    private const val KETABESTAN_HOST = "books-app.example"
    private const val DNS_PORT = 53
    private const val DNS_TIMEOUT_MS = 1_800
    /**
     * Ten minutes, 600,000 ms, applied to every cached entry whatever the record TTLs say;
     * parseAResponse does not read TTLs.
     */
    private const val FALLBACK_CACHE_MS = 10L * 60L * 1_000L

    private const val LAST_KNOWN_SERVER_IP = ""

    private val publicResolvers = listOf(
        byteArrayOf(1, 1, 1, 1),
        byteArrayOf(8, 8, 8, 8),
        byteArrayOf(9, 9, 9, 9)
    )

    private data class CacheEntry(
        val addresses: List<InetAddress>,
        val expiresAtMs: Long
    )

    /**
     * Keyed by lowercased host name; only the configured host is stored, because each call to
     * remember sits on a path where normalized equals it.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    override fun lookup(hostname: String): List<InetAddress> {
        // Lowercased so the host comparison and the cache key ignore case; the original spelling
        // is still what gets queried.
        val normalized = hostname.lowercase()
        // systemFailure is null when the system resolver returned an empty list instead of
        // throwing; otherwise it becomes the cause of the final exception.
        val systemFailure = try {
            val answers = Dns.SYSTEM.lookup(hostname)
            if (answers.isNotEmpty()) {
                if (normalized == KETABESTAN_HOST) {
                    remember(normalized, answers)
                }
                return answers
            }
            null
        } catch (error: UnknownHostException) {
            // Other hosts get the system error as is, with none of the fallbacks.
            if (normalized != KETABESTAN_HOST) throw error
            Log.w(TAG, "SYSTEM lookup failed host=$hostname message=${error.message}")
            error
        }

        if (normalized != KETABESTAN_HOST) {
            throw systemFailure ?: UnknownHostException(hostname)
        }

        // A fresh cache entry wins over network queries, so an address learned from an earlier
        // success is reused during system outages of up to ten minutes.
        cached(normalized)?.let { fallback ->
            Log.w(
                TAG,
                "Using cached DNS host=$hostname addresses=${fallback.joinToString { it.hostAddress.orEmpty() }}"
            )
            return fallback
        }

        val failures = mutableListOf<String>()
        // Resolvers are tried in list order and the first non-empty answer wins; timeouts,
        // malformed replies and invalid labels are all caught and recorded as "resolver:
        // ExceptionName", e.g. SocketTimeoutException after 1.8 s.
        for (resolverBytes in publicResolvers) {
            val resolver = InetAddress.getByAddress(resolverBytes)
            try {
                val addresses = queryDnsA(hostname, resolver)
                if (addresses.isNotEmpty()) {
                    remember(normalized, addresses)
                    Log.w(
                        TAG,
                        "Fallback DNS success host=$hostname resolver=${resolver.hostAddress} addresses=${addresses.joinToString { it.hostAddress.orEmpty() }}"
                    )
                    return addresses
                }
                failures += "${resolver.hostAddress}: empty"
            } catch (error: Exception) {
                failures += "${resolver.hostAddress}: ${error.javaClass.simpleName}"
                Log.w(
                    TAG,
                    "Fallback DNS failed host=$hostname resolver=${resolver.hostAddress} type=${error.javaClass.simpleName} message=${error.message}"
                )
            }
        }

        // If the configured address cannot be parsed, runCatching turns the exception into null
        // and this step is skipped.
        runCatching {
            InetAddress.getByAddress(hostname, parseIpv4(LAST_KNOWN_SERVER_IP))
        }.getOrNull()?.let { lastKnown ->
            val answers = listOf(lastKnown)
            remember(normalized, answers)
            Log.w(
                TAG,
                "Using last-known address host=$hostname address=203.0.113.10"
            )
            return answers
        }

        throw UnknownHostException(
            "Unable to resolve $hostname. Android DNS failed and direct fallback resolvers failed: ${failures.joinToString()}"
        ).apply {
            // Keeps the system resolver's error as the cause when there was one.
            systemFailure?.let(::initCause)
        }
    }

    /**
     * Requires exactly four dot-separated decimal parts, each in 0..255; a non-numeric part makes
     * toInt throw NumberFormatException. Values above 127 wrap to negative bytes, e.g. 200 becomes
     * -56, which InetAddress reads back as 200.
     */
    private fun parseIpv4(value: String): ByteArray {
        val parts = value.split('.')
        require(parts.size == 4) { "Invalid IPv4 address" }
        return parts.map { part ->
            val number = part.toInt()
            require(number in 0..255) { "Invalid IPv4 address" }
            number.toByte()
        }.toByteArray()
    }

    private fun remember(hostname: String, addresses: List<InetAddress>) {
        // Duplicates by textual address are dropped, and the new entry replaces any earlier one
        // for the host with a fresh expiry.
        val unique = addresses.distinctBy { it.hostAddress }
        cache[hostname] = CacheEntry(
            addresses = unique,
            expiresAtMs = System.currentTimeMillis() + FALLBACK_CACHE_MS
        )
    }

    private fun cached(hostname: String): List<InetAddress>? {
        val entry = cache[hostname] ?: return null
        if (System.currentTimeMillis() >= entry.expiresAtMs) {
            // The two-argument remove deletes only while the key still maps to this expired entry,
            // so a fresh entry written concurrently by remember survives.
            cache.remove(hostname, entry)
            return null
        }
        // An empty stored list counts as a miss.
        return entry.addresses.takeIf { it.isNotEmpty() }
    }

    private fun queryDnsA(hostname: String, resolver: InetAddress): List<InetAddress> {
        // A random 16-bit id that the resolver echoes back; parseAResponse rejects replies
        // carrying any other id.
        val transactionId = Random.nextInt(0, 65536)
        val query = buildQuery(hostname, transactionId)
        val responseBuffer = ByteArray(2048)

        // One datagram out and one in, with no retry; receive blocks up to DNS_TIMEOUT_MS and then
        // throws SocketTimeoutException, which lookup records against this resolver.
        DatagramSocket().use { socket ->
            runCatching { TrafficStats.tagDatagramSocket(socket) }
            try {
                socket.soTimeout = DNS_TIMEOUT_MS
                socket.send(DatagramPacket(query, query.size, resolver, DNS_PORT))

                val packet = DatagramPacket(responseBuffer, responseBuffer.size)
                socket.receive(packet)
                return parseAResponse(
                    hostname = hostname,
                    requestId = transactionId,
                    data = responseBuffer.copyOf(packet.length)
                )
            } finally {
                runCatching { TrafficStats.untagDatagramSocket(socket) }
            }
        }
    }

    /**
     * Writes a 12-byte header of six big-endian shorts: the id, flags with only recursion desired
     * set, one question, and zero answer, authority and additional counts. The encoded name and
     * the A/IN type and class follow.
     */
    private fun buildQuery(hostname: String, requestId: Int): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeShort(requestId)
            stream.writeShort(0x0100) // RD
            stream.writeShort(1) // QDCOUNT
            stream.writeShort(0)
            stream.writeShort(0)
            stream.writeShort(0)

            // Outer dots are trimmed, each label is written as a length byte plus its bytes, and a
            // zero byte ends the name, so "a.bc" becomes 1 'a' 2 'b' 'c' 0. An empty label, as in
            // "a..b", or one over 63 bytes throws IllegalArgumentException.
            hostname.trim('.').split('.').forEach { label ->
                val bytes = label.toByteArray(Charsets.US_ASCII)
                require(bytes.isNotEmpty() && bytes.size <= 63) { "Invalid DNS label" }
                stream.writeByte(bytes.size)
                stream.write(bytes)
            }
            stream.writeByte(0)
            stream.writeShort(1) // QTYPE A
            stream.writeShort(1) // QCLASS IN
        }
        return output.toByteArray()
    }

    private fun parseAResponse(
        hostname: String,
        requestId: Int,
        data: ByteArray
    ): List<InetAddress> {
        // The header alone takes 12 bytes.
        if (data.size < 12) throw UnknownHostException("Short DNS response")
        val responseId = u16(data, 0)
        if (responseId != requestId) throw UnknownHostException("DNS transaction mismatch")
        val flags = u16(data, 2)
        // The low four bits of the flags are the response code; any nonzero value, such as 3 for a
        // name that does not exist, becomes a failure.
        val responseCode = flags and 0x000F
        if (responseCode != 0) {
            throw UnknownHostException("DNS response code=$responseCode")
        }
        // The TC bit marks a truncated reply, which is rejected.
        if (flags and 0x0200 != 0) throw UnknownHostException("Truncated DNS response")

        var offset = 12
        val questions = u16(data, 4)
        val answers = u16(data, 6)
        val authorities = u16(data, 8)
        val additional = u16(data, 10)

        // Each question is a name followed by a 2-byte type and a 2-byte class, hence the extra 4.
        repeat(questions) {
            offset = skipName(data, offset)
            offset += 4
            if (offset > data.size) throw UnknownHostException("Malformed DNS question")
        }

        val addresses = mutableListOf<InetAddress>()
        // Answer, authority and additional records are walked as one sequence so the offset steps
        // past each; counts of 2, 0 and 1 mean three records are read.
        val recordCount = answers + authorities + additional
        repeat(recordCount) {
            offset = skipName(data, offset)
            // After the name comes a fixed 10-byte header: type 2, class 2, TTL 4, RDATA length 2
            // bytes; the TTL is skipped.
            if (offset + 10 > data.size) throw UnknownHostException("Malformed DNS answer")
            val type = u16(data, offset)
            val klass = u16(data, offset + 2)
            val rdLength = u16(data, offset + 8)
            offset += 10
            if (offset + rdLength > data.size) throw UnknownHostException("Malformed DNS RDATA")
            // Only IN-class A records with 4-byte data become addresses, each labelled with the
            // queried name; other record types are stepped over using rdLength.
            if (type == 1 && klass == 1 && rdLength == 4) {
                val address = data.copyOfRange(offset, offset + 4)
                addresses += InetAddress.getByAddress(hostname, address)
            }
            offset += rdLength
        }
        return addresses.distinctBy { it.hostAddress }
    }

    /**
     * Returns the offset just past a name without expanding it. A zero byte ends the name, and a
     * byte with the top two bits set starts a two-byte compression pointer that also ends it;
     * lengths 64..191 match neither and are rejected.
     */
    private fun skipName(data: ByteArray, start: Int): Int {
        var offset = start
        while (offset < data.size) {
            val length = data[offset].toInt() and 0xff
            when {
                length == 0 -> return offset + 1
                length and 0xc0 == 0xc0 -> {
                    if (offset + 1 >= data.size) throw UnknownHostException("Malformed DNS pointer")
                    return offset + 2
                }
                length > 63 -> throw UnknownHostException("Malformed DNS label")
                else -> offset += length + 1
            }
            if (offset > data.size) throw UnknownHostException("Malformed DNS name")
        }
        throw UnknownHostException("Malformed DNS name")
    }

    /**
     * Reads a big-endian unsigned 16-bit value; bytes 0x01 0x02 give 258.
     */
    private fun u16(data: ByteArray, offset: Int): Int {
        if (offset + 1 >= data.size) throw UnknownHostException("Malformed DNS integer")
        return ((data[offset].toInt() and 0xff) shl 8) or
            (data[offset + 1].toInt() and 0xff)
    }
}
