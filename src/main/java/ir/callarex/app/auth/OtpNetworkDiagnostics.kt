/*
 * Writes a tagged log trail for one Volley HTTP request and, when it fails, runs network probes to
 * help explain why. A caller gets a Trace from begin, which records start time, byte counters and
 * host details and logs app and network state. The caller then passes that Trace to queued,
 * httpResponse and either success or failure. Every line carries the trace id and phase, so log
 * lines from overlapping requests can be told apart. On failure, the cause chain and a network
 * snapshot are logged on the calling thread, then DNS and TCP/TLS probes run on a background
 * thread.
 */
package ir.callarex.app.auth

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.VolleyError
import java.net.IDN
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * OTP transport diagnostics.
 *
 * Logs coarse network state, exception chains and DNS/TCP/TLS probes. Authorization and
 * cookie headers are redacted, and response bodies are only counted, never logged.
 */
object OtpNetworkDiagnostics {
    private const val TAG = "KETABESTAN_NET"
    private const val EXPECTED_HOST = "catalog.example"
    private const val KNOWN_SERVER_IP = "203.0.113.10"
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val HTTPS_PORT = 443
    /**
     * Has one worker thread, so probes from several failures run one at a time in submission
     * order. It is held by the object and shared by every trace.
     */
    private val probeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Holds the context for one request. The rx/tx fields are app-wide byte counters read in
     * begin; success subtracts them, so its deltas count all app traffic during the request, not
     * only this one.
     */
    data class Trace(
        val id: String,
        val phase: String,
        val url: String,
        val host: String,
        val startedAtMs: Long,
        val uidRxAtStart: Long,
        val uidTxAtStart: Long,
    )

    fun begin(context: Context, phase: String, url: String): Trace {
        // elapsedRealtime is monotonic, so elapsed times are not skewed by wall-clock changes.
        val startedAtMs = SystemClock.elapsedRealtime()
        // A malformed URL gives null instead of throwing, so the host becomes empty and the URL
        // fields print '<null>'; begin still returns a Trace.
        val uri = runCatching { URI(url) }.getOrNull()
        val host = uri?.host.orEmpty()
        // The id is the first 8 characters of a random UUID: short enough to search for, though
        // not guaranteed unique.
        val trace = Trace(
            id = UUID.randomUUID().toString().substring(0, 8),
            phase = phase,
            url = url,
            host = host,
            startedAtMs = startedAtMs,
            uidRxAtStart = TrafficStats.getUidRxBytes(Process.myUid()),
            uidTxAtStart = TrafficStats.getUidTxBytes(Process.myUid()),
        )
        log(trace, "BEGIN thread=${Thread.currentThread().name}")
        log(
            trace,
            "URL raw='$url' scheme=${uri?.scheme ?: "<null>"} host='$host' " +
                "port=${effectivePort(uri)} path='${uri?.rawPath ?: "<null>"}'",
        )
        // A non-ASCII host is converted to its punycode form. A conversion error is logged as
        // '<invalid:ExceptionName>' instead of aborting begin.
        val ascii = runCatching { IDN.toASCII(host) }
            .getOrElse { throwable -> "<invalid:${throwable.javaClass.simpleName}>" }
        // expectedMatch is an exact, case-sensitive comparison. codePoints makes hidden or
        // look-alike characters visible; for example, a host "ab" logs "U+0061 U+0062".
        log(
            trace,
            "HOST length=${host.length} ascii='$ascii' expectedMatch=${host == EXPECTED_HOST} " +
                "codePoints=${codePoints(host)}",
        )
        logApp(context, trace)
        logNetworkSnapshot(context, trace, "BEFORE")
        return trace
    }

    fun queued(trace: Trace, request: Request<*>) {
        // Timeout and retry count are read at the moment of the call, so later retries are not
        // reflected here.
        val retry = request.retryPolicy
        log(
            trace,
            "QUEUED method=${request.method} urlMatch=${request.url == trace.url} " +
                "timeoutMs=${retry.currentTimeout} retryCount=${retry.currentRetryCount} " +
                "shouldCache=${request.shouldCache()} bodyType='${request.bodyContentType}'",
        )
    }

    /**
     * Only the body's byte count is logged, never its content. A null data array is reported as 0.
     */
    fun httpResponse(trace: Trace, response: NetworkResponse) {
        log(
            trace,
            "HTTP status=${response.statusCode} notModified=${response.notModified} " +
                "networkTimeMs=${response.networkTimeMs} dataBytes=${response.data?.size ?: 0} " +
                "headers=${safeHeaders(response.headers)}",
        )
    }

    fun success(trace: Trace, responseBody: String) {
        // bodyChars is the length of the decoded string in chars, which can differ from the byte
        // count logged by httpResponse.
        log(
            trace,
            "SUCCESS elapsedMs=${elapsed(trace)} bodyChars=${responseBody.length} " +
                "uidRxDelta=${uidDelta(trace.uidRxAtStart, TrafficStats.getUidRxBytes(Process.myUid()))} " +
                "uidTxDelta=${uidDelta(trace.uidTxAtStart, TrafficStats.getUidTxBytes(Process.myUid()))}",
        )
    }

    fun failure(context: Context, trace: Trace, error: VolleyError) {
        val response = error.networkResponse
        logError(
            trace,
            "FAIL elapsedMs=${elapsed(trace)} volleyType=${error.javaClass.name} " +
                "message='${error.message ?: "<null>"}' networkTimeMs=${error.networkTimeMs} " +
                "httpStatus=${response?.statusCode ?: "<none>"} " +
                "responseBytes=${response?.data?.size ?: 0} headers=${safeHeaders(response?.headers)}",
        )
        logThrowableChain(trace, error)
        // Log.e with a throwable prints the full stack trace, which the CAUSE lines only
        // summarise.
        Log.e(TAG, "id=${trace.id} phase=${trace.phase} STACK", error)
        logNetworkSnapshot(context, trace, "AFTER_FAIL")
        // The background task captures the application context, so it keeps no reference to the
        // caller's context (such as an Activity) after failure returns.
        val appContext = context.applicationContext
        // failure returns right away without waiting. Probe lines appear later and may interleave
        // with other traces.
        probeExecutor.execute {
            // Probe results describe the network at the time the probe runs, which may differ from
            // its state when the request failed.
            log(trace, "PROBE_BEGIN probesRunAfterOriginalFailure=true")
            logNetworkSnapshot(appContext, trace, "PROBE")
            probeDns(appContext, trace)
            probeTcpAndTls(appContext, trace)
            log(trace, "PROBE_END elapsedMs=${elapsed(trace)}")
        }
    }

    private fun logApp(context: Context, trace: Trace) {
        val packageInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        // longVersionCode exists only from API 28; older devices use the deprecated int
        // versionCode. If the package lookup failed, both are null and logged as '<unknown>'.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo?.versionCode?.toLong()
        }
        log(
            trace,
            "APP package=${context.packageName} versionName=${packageInfo?.versionName ?: "<unknown>"} " +
                "versionCode=${versionCode ?: "<unknown>"} sdk=${Build.VERSION.SDK_INT} " +
                "device=${Build.MANUFACTURER}/${Build.MODEL}",
        )
    }

    private fun logNetworkSnapshot(context: Context, trace: Trace, label: String) {
        // Any exception from the connectivity calls is caught and logged as snapshotError, so a
        // snapshot never propagates an error to the request path.
        runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val network = manager.activeNetwork
            val capabilities = network?.let { manager.getNetworkCapabilities(it) }
            val linkProperties = network?.let { manager.getLinkProperties(it) }
            log(
                trace,
                "$label activeNetwork=${network ?: "<none>"} metered=${manager.isActiveNetworkMetered} " +
                    "restrictBackground=${manager.restrictBackgroundStatus} " +
                    "transports=${transportSummary(capabilities)} capabilities=${capabilitySummary(capabilities)}",
            )
            log(
                trace,
                "$label iface=${linkProperties?.interfaceName ?: "<none>"} " +
                    "dns=${linkProperties?.dnsServers?.joinToString { it.hostAddress ?: it.toString() } ?: "<none>"} " +
                    "domains='${linkProperties?.domains ?: ""}' " +
                    "proxy=${linkProperties?.httpProxy ?: "<none>"} ${privateDnsSummary(linkProperties)}",
            )
        }.onFailure { throwable -> logError(trace, "$label snapshotError=${throwableSummary(throwable)}") }
    }

    /**
     * Resolves the host twice, first through the process default resolver and then bound to the
     * active network. A difference between the two results points at per-network DNS.
     */
    private fun probeDns(context: Context, trace: Trace) {
        resolve(trace, "DNS_PROCESS_DEFAULT") { InetAddress.getAllByName(trace.host) }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        if (activeNetwork == null) {
            logError(trace, "DNS_ACTIVE_NETWORK skipped=noActiveNetwork")
        } else {
            resolve(trace, "DNS_ACTIVE_NETWORK") { activeNetwork.getAllByName(trace.host) }
        }
    }

    /**
     * Times each lookup separately. Failures are logged, not thrown, so the TCP/TLS probe still
     * runs after a DNS failure.
     */
    private fun resolve(trace: Trace, label: String, resolver: () -> Array<InetAddress>) {
        val started = SystemClock.elapsedRealtime()
        val result = runCatching { resolver() }
        result.onSuccess { addresses ->
            log(
                trace,
                "$label ok elapsedMs=${SystemClock.elapsedRealtime() - started} " +
                    "addresses=${addresses.joinToString { it.hostAddress ?: it.toString() }}",
            )
        }.onFailure { throwable ->
            logError(trace, "$label fail elapsedMs=${SystemClock.elapsedRealtime() - started} ${throwableSummary(throwable)}")
        }
    }

    private fun probeTcpAndTls(context: Context, trace: Trace) {
        // A null network means a plain Socket on the default route. The second pass uses the
        // active network's socket factory, so that connection is bound to that network.
        tcpAndTls(trace, "PROCESS_SOCKET", null)
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        if (activeNetwork == null) {
            logError(trace, "ACTIVE_NETWORK_SOCKET skipped=noActiveNetwork")
        } else {
            tcpAndTls(trace, "ACTIVE_NETWORK_SOCKET", activeNetwork)
        }
    }

    // Connects straight to the known server IP, then runs a TLS handshake with the expected host as SNI.
    private fun tcpAndTls(trace: Trace, label: String, network: Network?) {
        val started = SystemClock.elapsedRealtime()
        var plain: Socket? = null
        var secure: SSLSocket? = null
        try {
            plain = network?.socketFactory?.createSocket() ?: Socket()
            // Connecting to a fixed address skips DNS, so comparing this result with the DNS
            // probes separates routing problems from name resolution problems.
            plain.connect(InetSocketAddress(KNOWN_SERVER_IP, HTTPS_PORT), CONNECT_TIMEOUT_MS)
            // The connect timeout covers only connect. soTimeout also limits each later read,
            // including those made during the handshake, to 5000 ms.
            plain.soTimeout = CONNECT_TIMEOUT_MS
            log(
                trace,
                "$label TCP_OK ip=$KNOWN_SERVER_IP port=$HTTPS_PORT local=" +
                    "${plain.localAddress?.hostAddress}:${plain.localPort} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - started}",
            )
            // With autoClose=true, closing the SSLSocket also closes plain. plain is therefore
            // cleared once it is wrapped, and finally closes it directly only if wrapping never
            // happened.
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            secure = (factory.createSocket(plain, EXPECTED_HOST, HTTPS_PORT, true) as SSLSocket).also {
                plain = null
            }
            secure.soTimeout = CONNECT_TIMEOUT_MS
            // With HTTPS endpoint identification, the handshake fails unless the certificate
            // matches EXPECTED_HOST, so TLS_OK also means the host name was verified.
            val parameters = secure.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            secure.sslParameters = parameters
            secure.startHandshake()
            val session = secure.session
            // The first peer certificate is taken as the server's own; only its subject name is
            // logged.
            val leaf = session.peerCertificates.firstOrNull() as? X509Certificate
            log(
                trace,
                "$label TLS_OK protocol=${session.protocol} cipher=${session.cipherSuite} " +
                    "peer='${leaf?.subjectX500Principal?.name ?: "<unknown>"}' " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - started}",
            )
        } catch (throwable: Throwable) {
            // If no TCP_OK line appears before this one for the same label, the failure happened
            // during connect; otherwise it happened while wrapping or during the handshake.
            logError(
                trace,
                "$label FAIL ip=$KNOWN_SERVER_IP elapsedMs=${SystemClock.elapsedRealtime() - started} " +
                    "${throwableSummary(throwable)}",
            )
        } finally {
            // Close errors are swallowed. secure is closed before plain.
            runCatching { secure?.close() }
            runCatching { plain?.close() }
        }
    }

    /**
     * A network can report several transports at once; for example, a VPN over Wi-Fi logs
     * 'WIFI|VPN'. A transport not in this list logs 'OTHER'.
     */
    private fun transportSummary(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "<none>"
        return buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WIFI")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("CELLULAR")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ETHERNET")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("BLUETOOTH")
        }.ifEmpty { listOf("OTHER") }.joinToString("|")
    }

    /**
     * NOT_SUSPENDED is checked only on API 28 and above. If no listed capability is present, the
     * result is 'NONE'.
     */
    private fun capabilitySummary(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "<none>"
        return buildList {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) add("INTERNET")
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) add("VALIDATED")
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) add("NOT_RESTRICTED")
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) add("NOT_VPN")
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) add("NOT_METERED")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            ) {
                add("NOT_SUSPENDED")
            }
        }.ifEmpty { listOf("NONE") }.joinToString("|")
    }

    private fun privateDnsSummary(linkProperties: LinkProperties?): String {
        // The private DNS properties exist only from API 28, so older devices and missing link
        // properties log 'privateDns=<unavailable>'.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || linkProperties == null) {
            return "privateDns=<unavailable>"
        }
        return "privateDnsActive=${linkProperties.isPrivateDnsActive} " +
            "privateDnsServer='${linkProperties.privateDnsServerName ?: ""}'"
    }

    /**
     * Walks the cause chain for at most 12 levels. The seen set ends the walk as soon as an
     * exception repeats, so a cause cycle is logged only once.
     */
    private fun logThrowableChain(trace: Trace, root: Throwable?) {
        val seen = LinkedHashSet<Throwable>()
        var current = root
        var depth = 0
        while (current != null && depth < 12 && seen.add(current)) {
            logError(trace, "CAUSE[$depth] ${throwableSummary(current)}")
            current = current.cause
            depth++
        }
    }

    private fun throwableSummary(throwable: Throwable): String =
        "type=${throwable.javaClass.name} message='${throwable.message ?: "<null>"}'"

    /**
     * Sorts keys case-insensitively so the output is stable. Authorization, cookie and set-cookie
     * values are redacted in any letter case; other values are cut to 256 chars, for example
     * {Content-Type=text/html, Set-Cookie=<redacted>}.
     */
    private fun safeHeaders(headers: Map<String, String>?): String {
        if (headers.isNullOrEmpty()) return "<none>"
        return headers.entries.sortedBy { it.key.lowercase(Locale.US) }.joinToString(prefix = "{", postfix = "}") { (key, value) ->
            val redacted = when {
                key.equals("authorization", true) ||
                    key.equals("cookie", true) ||
                    key.equals("set-cookie", true) -> "<redacted>"
                else -> value.take(256)
            }
            "$key=$redacted"
        }
    }

    private fun effectivePort(uri: URI?): Int? = when {
        uri == null -> null
        uri.port >= 0 -> uri.port
        uri.scheme?.lowercase(Locale.US) == "https" -> 443
        uri.scheme?.lowercase(Locale.US) == "http" -> 80
        else -> null
    }

    /**
     * Formats each UTF-16 char, so "é" logs U+00E9, and a character outside the BMP logs as two
     * surrogate units.
     */
    private fun codePoints(value: String): String =
        value.toCharArray().joinToString(" ") { character -> "U+%04X".format(Locale.US, character.code) }

    /**
     * TrafficStats returns a negative value when its counters are unavailable; any negative
     * reading logs 'unsupported' instead of a meaningless difference.
     */
    private fun uidDelta(before: Long, after: Long): String =
        if (before < 0L || after < 0L) "unsupported" else (after - before).toString()

    private fun elapsed(trace: Trace): Long = SystemClock.elapsedRealtime() - trace.startedAtMs

    /**
     * Every info line gets the same id/phase prefix, so one request's lines can be filtered
     * together under TAG.
     */
    private fun log(trace: Trace, message: String) {
        Log.i(TAG, "id=${trace.id} phase=${trace.phase} $message")
    }

    /**
     * Uses the same prefix as log, but at error priority, so failures remain visible when the log
     * is filtered by level.
     */
    private fun logError(trace: Trace, message: String) {
        Log.e(TAG, "id=${trace.id} phase=${trace.phase} $message")
    }
}
