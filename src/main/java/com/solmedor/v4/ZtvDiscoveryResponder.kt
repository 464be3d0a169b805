/*
 * Answers LAN discovery requests over UDP. A background daemon thread listens on the discovery
 * port, and for each datagram whose trimmed text matches the request token (ignoring case) it
 * sends back the device's IPv4 address, a friendly device name and the HTTP port. start() and
 * stop() share the running flag and the socket field with that thread. stop() closes the socket,
 * which is what wakes the blocked receive() and ends the loop. Progress and errors go to the log
 * and to the status callback, which runs on both the caller's thread and the worker thread.
 */
package com.solmedor.v4

import android.os.Build
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean

class ZtvDiscoveryResponder(
    private val discoveryPort: Int = 5001,
    private val httpPort: Int = 8080,
    private val onStatusChanged: (String) -> Unit = {}
) {

    // start() sets this before the thread exists. It is cleared by stop(), or by the worker's
    // finally block when that thread still owns the socket field.
    private val running = AtomicBoolean(false)
    // Replaced on every start(). stop() reads it only to interrupt the thread and then drops it.
    private var serverThread: Thread? = null
    // The worker publishes its socket here after opening it. closeSocket() closes it and nulls it,
    // and the finally block compares it against the worker's own socket.
    private var socket: DatagramSocket? = null

    // Returns at once. The socket is opened on the worker thread, so failures such as a busy port
    // reach the callback and the log instead of being thrown to the caller.
    fun start() {
        if (running.get()) {
            onStatusChanged("Discovery UDP já está rodando na porta $discoveryPort")
            Log.d(TAG, "start(): responder já iniciado")
            return
        }

        running.set(true)

        serverThread = Thread {
            var ownSocket: DatagramSocket? = null
            try {
                onStatusChanged("Iniciando discovery UDP na porta $discoveryPort...")
                Log.d(TAG, "Abrindo DatagramSocket na porta $discoveryPort")

                val datagramSocket = DatagramSocket(discoveryPort).apply {
                    broadcast = true
                    reuseAddress = true
                    // A timeout of 0 makes receive() block with no limit, so only closing the
                    // socket can wake it.
                    soTimeout = 0
                }

                ownSocket = datagramSocket
                socket = datagramSocket

                // Computed once, for the status message only. Each reply looks both values up
                // again, so an address change between requests is picked up.
                val currentIp = getIpAddress()
                val currentDeviceName = getFriendlyDeviceName()
                onStatusChanged("Discovery UDP ativo em $currentIp:$discoveryPort")
                Log.d(TAG, "Discovery UDP ativo em $currentIp:$discoveryPort")
                Log.d(TAG, "Nome detectado do aparelho: $currentDeviceName")

                // A socket closed by stop() ends this loop even when a later start() has set the
                // flag again.
                while (running.get() && !datagramSocket.isClosed) {
                    try {
                        // A datagram longer than 1024 bytes is truncated to fit the buffer. A
                        // fresh buffer is used for every packet.
                        val buffer = ByteArray(1024)
                        val packet = DatagramPacket(buffer, buffer.size)

                        datagramSocket.receive(packet)

                        // Only packet.length bytes are decoded. trim() lets a request such as
                        // "discover_ztv\n" still match.
                        val message = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()

                        Log.d(
                            TAG,
                            "Pacote recebido de ${packet.address.hostAddress}:${packet.port} -> $message"
                        )

                        if (message.equals(DISCOVER_REQUEST, ignoreCase = true)) {
                            val responseIp = getIpAddress()
                            val responseDeviceName = getFriendlyDeviceName()
                            // Reply format: prefix|ip|device name|http port
                            val response = "$RESPONSE_PREFIX|$responseIp|$responseDeviceName|$httpPort"

                            val responseBytes = response.toByteArray(Charsets.UTF_8)
                            // The reply is unicast to the sender's own address and source port,
                            // not broadcast.
                            val responsePacket = DatagramPacket(
                                responseBytes,
                                responseBytes.size,
                                packet.address,
                                packet.port
                            )

                            datagramSocket.send(responsePacket)

                            Log.d(
                                TAG,
                                "Resposta enviada para ${packet.address.hostAddress}:${packet.port} -> $response"
                            )
                        }
                    } catch (e: SocketException) {
                        // After stop() closes the socket, receive() throws here with the flag
                        // already false, so this is logged as a normal end and the loop condition
                        // exits. With the flag still true, the error is reported and the loop
                        // retries while the socket stays open.
                        if (running.get()) {
                            Log.e(TAG, "Erro de socket no discovery", e)
                            onStatusChanged("Erro de socket no discovery UDP")
                        } else {
                            Log.d(TAG, "Discovery encerrado normalmente")
                        }
                    } catch (e: Exception) {
                        // Any other per-packet failure is logged only while running, and the loop
                        // carries on.
                        if (running.get()) {
                            Log.e(TAG, "Erro no responder UDP", e)
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached mainly when the DatagramSocket constructor or its setters throw, so the
                // loop never started.
                Log.e(TAG, "Falha ao iniciar discovery UDP", e)
                onStatusChanged("Falha ao iniciar discovery UDP: ${e.message ?: "erro desconhecido"}")
            } finally {
                // Only while the socket field is still this thread's own (or none was opened): after
                // a quick stop() and start() the field and the flag belong to the new thread. The
                // flag is cleared here too, so that when the socket fails to open, start() can be
                // called again.
                if (socket === ownSocket) {
                    closeSocket()
                    running.set(false)
                }
                Log.d(TAG, "Thread do discovery finalizada")
            }
        }.apply {
            name = "ZtvDiscoveryResponderThread"
            // As a daemon, the thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
    }

    fun stop() {
        if (!running.get()) {
            Log.d(TAG, "stop(): discovery já parado")
            return
        }

        running.set(false)
        onStatusChanged("Parando discovery UDP...")

        // Closing comes before the interrupt because interrupting does not wake a receive()
        // blocked on a plain DatagramSocket. Nulling the field also makes the worker's finally
        // block leave the flag alone.
        closeSocket()

        serverThread?.interrupt()
        serverThread = null

        onStatusChanged("Discovery UDP desativado")
        Log.d(TAG, "Discovery UDP desativado")
    }

    fun isRunning(): Boolean = running.get()

    // Returns the first non-loopback IPv4 address on the first interface that is up, is not
    // loopback and whose lowercased name contains "wlan", "eth", "ap" or "en", in enumeration
    // order. For example "wlan0" qualifies and "rmnet0" is skipped. The fallback text is returned,
    // and sent verbatim in replies, when nothing matches or the lookup throws.
    fun getIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?: emptyList()

            for (networkInterface in interfaces) {
                // A null name becomes "", which contains none of the substrings, so that interface
                // is skipped.
                val interfaceName = networkInterface.name?.lowercase() ?: ""

                val likelyUsable =
                    networkInterface.isUp &&
                            !networkInterface.isLoopback &&
                            (interfaceName.contains("wlan") ||
                                    interfaceName.contains("eth") ||
                                    interfaceName.contains("ap") ||
                                    interfaceName.contains("en"))

                if (!likelyUsable) continue

                val addresses = networkInterface.inetAddresses?.toList() ?: emptyList()

                for (address in addresses) {
                    // IPv6 addresses are passed over even on a usable interface.
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress ?: "IP não encontrado"
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao obter IP no discovery", e)
        }

        return "IP não encontrado"
    }

    // Joins the five Build fields into one lowercase fingerprint, and the first matching branch
    // wins, so earlier substring rules take priority over later ones. Only when no rule matches
    // does it build a name from the fields: manufacturer "Maker" with model "T1" gives "Maker T1",
    // while model "Maker T1" is returned as it stands. Any exception yields "ZTV".
    private fun getFriendlyDeviceName(): String {
        return try {
            val manufacturer = Build.MANUFACTURER.orEmpty().trim()
            val model = Build.MODEL.orEmpty().trim()
            val device = Build.DEVICE.orEmpty().trim()
            val product = Build.PRODUCT.orEmpty().trim()
            val brand = Build.BRAND.orEmpty().trim()

            val fingerprint = listOf(
                manufacturer,
                brand,
                model,
                device,
                product
            ).joinToString(" ").lowercase()

            when {
                fingerprint.contains("aft") ||
                        fingerprint.contains("fire tv") ||
                        fingerprint.contains("firestick") ||
                        fingerprint.contains("fire stick") ||
                        fingerprint.contains("amazon") -> "Fire Stick"

                fingerprint.contains("mi tv stick") ||
                        fingerprint.contains("xiaomi") ||
                        fingerprint.contains("mibox") ||
                        fingerprint.contains("mi box") ||
                        fingerprint.contains("mitv") ||
                        fingerprint.contains("mibox4") ||
                        fingerprint.contains("onc") -> "Mi Stick"

                fingerprint.contains("btv") -> "BTV"

                fingerprint.contains("e10") -> "E10"

                fingerprint.contains("chromecast") ||
                        fingerprint.contains("google tv") -> "Google TV"

                // Prefixing is skipped when the model already starts with the manufacturer
                // (ignoring case), so the name does not repeat itself.
                manufacturer.isNotBlank() &&
                        model.isNotBlank() &&
                        !model.startsWith(manufacturer, ignoreCase = true) ->
                    "$manufacturer $model".trim()

                model.isNotBlank() -> model

                manufacturer.isNotBlank() -> manufacturer

                else -> "ZTV"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao detectar nome amigável do aparelho", e)
            "ZTV"
        }
    }

    // Called from stop() on the caller's thread and from the worker's finally block. The field is
    // nulled even when close() throws.
    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao fechar socket UDP", e)
        } finally {
            socket = null
        }
    }

    companion object {
        private const val TAG = "ZTV_DISCOVERY"
        private const val DISCOVER_REQUEST = "DISCOVER_ZTV"
        private const val RESPONSE_PREFIX = "ZTV_HERE"
    }
}
