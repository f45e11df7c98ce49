/*
 * Wraps the platform's default socket factory and returns each socket it creates with a fixed
 * traffic-stats tag applied. Every createSocket overload forwards its arguments to the default
 * factory unchanged, then passes the result through tagged before returning it.
 */
package ir.callarex.app.network

import android.net.TrafficStats
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Tags the sockets OkHttp opens, so the app's traffic is attributed to it and StrictMode's
 * untagged-socket check stays quiet.
 */
class TrafficStatsSocketFactory : SocketFactory() {
    /**
     * Does the actual socket creation and connecting; this class only adds the tag afterwards.
     */
    private val delegate: SocketFactory = getDefault()

    private fun tagged(socket: Socket): Socket {
        // tagSocket takes the thread's current stats tag, so the tag is set on the thread for just
        // that call and the caller's own tag is saved to be put back.
        val previousTag = TrafficStats.getThreadStatsTag()
        TrafficStats.setThreadStatsTag(SOCKET_TAG)
        try {
            TrafficStats.tagSocket(socket)
        } finally {
            TrafficStats.setThreadStatsTag(previousTag)
        }
        return socket
    }

    override fun createSocket(): Socket = tagged(delegate.createSocket())

    override fun createSocket(host: String, port: Int): Socket =
        tagged(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        tagged(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        tagged(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        tagged(delegate.createSocket(address, port, localAddress, localPort))

    private companion object {
        // The one tag every socket from this factory carries.
        const val SOCKET_TAG = 0x4b42
    }
}
