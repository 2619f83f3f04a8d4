package com.midenia.xsqueezeit

import android.content.Context
import android.net.wifi.WifiManager
import com.midenia.xsqueezeit.models.ServerResult
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Looks for music servers on the local network with the UDP discovery broadcast. run() blocks for
 * up to SCAN_TIME ms and then reports every server that answered, keyed by "ip:port".
 */
class ScanNetworkTask(private val applicationContext: Context?, private val callback: ScanNetworkCallback) {
    companion object {
        const val DISCOVERY_PORT = 3483
        const val SCAN_TIME = 3000L
        // 'e' followed by the requested tags, each with a zero length byte
        private val DISCOVERY_REQUEST = "eIPAD\u0000NAME\u0000JSON\u0000VERS\u0000".toByteArray(Charsets.US_ASCII)
    }

    interface ScanNetworkCallback {
        fun onScanFinished(mServerMap: Map<String, ServerResult>)
    }

    /**
     * Blocks for up to SCAN_TIME ms; the callback runs on the calling thread, with an empty map
     * when scan() throws.
     */
    fun run() {
        // Any failure (no context, no wifi info, no network) reports an empty map.
        val serverMap = try {
            scan()
        } catch (e: Exception) {
            emptyMap()
        }
        callback.onScanFinished(serverMap)
    }

    private fun scan(): Map<String, ServerResult> {
        val serverMap = HashMap<String, ServerResult>()
        // use closes the socket on every path, including the timeout break and a failed send.
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.send(DatagramPacket(DISCOVERY_REQUEST, DISCOVERY_REQUEST.size, getBroadcastAddress(), DISCOVERY_PORT))

            // Longer answers are cut at 1024 bytes; a value running past the cut is then dropped
            // by parseAnswer.
            val buffer = ByteArray(1024)
            val endTime = System.currentTimeMillis() + SCAN_TIME
            while (System.currentTimeMillis() < endTime) {
                // Timeout is the time left, so the scan ends near endTime; at least 1 because 0
                // means wait forever.
                socket.soTimeout = (endTime - System.currentTimeMillis()).coerceAtLeast(1).toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    // Time is up: no further answers are awaited.
                    break
                }
                // A repeated answer replaces the earlier entry with the same serverUrl.
                parseAnswer(packet)?.let { serverMap[it.serverUrl] = it }
            }
        }
        return serverMap
    }

    /**
     * An answer is 'E' followed by repeated [tag (4 letters), length (1 byte), value]. NAME is the
     * server name and JSON its HTTP port; the sender of the datagram is the server IP.
     */
    private fun parseAnswer(packet: DatagramPacket): ServerResult? {
        val data = packet.data
        if (packet.length < 1 || data[0] != 'E'.code.toByte()) return null
        var name: String? = null
        var httpPort: String? = null
        var i = 1
        // Needs 4 tag bytes and 1 length byte before a value can be read.
        while (i + 5 <= packet.length) {
            val tag = String(data, i, 4, Charsets.US_ASCII)
            val length = data[i + 4].toInt() and 0xFF
            i += 5
            // A value running past the packet end stops parsing; fields read before it are kept.
            if (i + length > packet.length) break
            val value = String(data, i, length, Charsets.UTF_8)
            i += length
            when (tag) {
                "NAME" -> name = value
                "JSON" -> httpPort = value
            }
        }
        // An answer without JSON is ignored; NAME may stay null.
        return httpPort?.let { ServerResult(packet.address.hostAddress, it, name) }
    }

    private fun getBroadcastAddress(): InetAddress {
        // A null context throws here, and run() then reports an empty map.
        val dhcp = (applicationContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager).dhcpInfo
        val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        // DhcpInfo ints are little-endian: the first address byte is the lowest one.
        val quads = ByteArray(4) { k -> ((broadcast shr (k * 8)) and 0xFF).toByte() }
        return InetAddress.getByAddress(quads)
    }
}
