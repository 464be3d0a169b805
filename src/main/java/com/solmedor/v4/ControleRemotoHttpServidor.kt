/*
 * Runs a small HTTP/1.1 server that turns GET paths into command strings, passes them to
 * onCommandReceived and reports progress through onStatusChanged. start() opens the listening
 * socket and runs an accept loop on a daemon thread. Each accepted connection gets its own daemon
 * thread, which reads the request line, skips the headers, maps the path and query to a command
 * and writes an HTML reply with Connection: close. The running flag, serverSocket and serverThread
 * are shared between the caller and these threads. stop() clears the flag and closes the socket to
 * end the loop. Both callbacks run on server or client threads, not on the caller's.
 */
package com.solmedor.v4

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

class ControleRemotoHttpServidor(
    private val port: Int = 8080,
    private val onCommandReceived: (String) -> Unit,
    private val onStatusChanged: (String) -> Unit
) {
    companion object {
        private const val TAG = "ZTV_HTTP_REMOTE"
    }

    /**
     * Atomic because it is set from start() and stop() on the caller's thread and read by the
     * server thread as the loop condition.
     */
    private val running = AtomicBoolean(false)
    /**
     * Kept so stop() can close it. The server thread assigns it only after binding, so it stays
     * null for a short time after start() returns.
     */
    private var serverSocket: ServerSocket? = null
    private var serverThread: Thread? = null

    fun start() {
        if (running.get()) {
            onStatusChanged("Servidor HTTP já está rodando em ${getIpAddress()}:$port")
            return
        }

        // Set before the thread starts, so a second start() and isRunning() see it at once, even
        // before the port is bound.
        running.set(true)

        serverThread = Thread {
            // Remembers which socket this thread opened, so finally can tell whether serverSocket
            // still belongs to it.
            var ownSocket: ServerSocket? = null
            try {
                onStatusChanged("Iniciando servidor HTTP na porta $port...")
                Log.d(TAG, "Iniciando servidor HTTP na porta $port")

                // If the port cannot be bound, the exception goes to the outer catch. Both
                // ownSocket and serverSocket are then null, so finally still resets the flag.
                val socket = ServerSocket(port).apply {
                    reuseAddress = true
                }

                ownSocket = socket
                serverSocket = socket

                val ip = getIpAddress()
                onStatusChanged("Servidor HTTP ativo em http://$ip:$port")
                Log.d(TAG, "Servidor HTTP ativo em http://$ip:$port")

                // A socket closed by stop() ends this loop even when a later start() has set the
                // flag again.
                while (running.get() && !socket.isClosed) {
                    try {
                        // Blocks until a client connects. When stop() closes the socket, this call
                        // throws a SocketException.
                        val client = socket.accept()
                        // Returns at once because the client is served on its own thread, so the
                        // loop goes straight back to accept().
                        handleClient(client)
                    } catch (socketError: SocketException) {
                        // When stop() caused the exception, the flag is already false, so the
                        // expected close is not reported as an error.
                        if (running.get()) {
                            Log.e(TAG, "Erro de socket no accept()", socketError)
                            onStatusChanged("Erro de socket no servidor HTTP")
                        }
                    } catch (acceptError: Exception) {
                        // Other accept failures are logged and the loop keeps going while the flag
                        // is set and the socket is open.
                        Log.e(TAG, "Erro ao aceitar cliente HTTP", acceptError)
                        onStatusChanged("Erro ao aceitar conexão HTTP")
                    }
                }
            } catch (error: Exception) {
                Log.e(TAG, "Falha ao iniciar servidor HTTP", error)
                onStatusChanged("Falha ao iniciar servidor HTTP: ${error.message ?: "erro desconhecido"}")
            } finally {
                // After a quick stop() and start() the socket field and the flag belong to the new
                // thread, so only this thread's own socket is cleaned up here.
                if (serverSocket === ownSocket) {
                    closeServerSocket()
                    running.set(false)
                }
                Log.d(TAG, "Servidor HTTP finalizado")
            }
        }.apply {
            name = "ControleRemotoHttpServidorThread"
            // Daemon, so this thread does not keep the process's JVM alive.
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // Does nothing when not running, including after the server thread failed to bind and
        // reset the flag itself.
        if (!running.get()) return

        running.set(false)
        onStatusChanged("Parando servidor HTTP...")

        // Closing the socket unblocks the pending accept(); interrupting the thread does not end
        // that call by itself.
        closeServerSocket()

        serverThread?.interrupt()
        // Dropping the reference lets a later start() create a new thread while the old one
        // finishes on its own.
        serverThread = null

        onStatusChanged("Servidor HTTP desativado")
        Log.d(TAG, "Servidor HTTP desativado")
    }

    fun isRunning(): Boolean {
        return running.get()
    }

    /**
     * Returns the first non-loopback IPv4 address of an up, non-loopback interface whose lowercase
     * name contains wlan, eth, ap or en, in the order the system lists interfaces. For example, lo
     * is skipped, and on wlan0 an IPv6 address is passed over for its IPv4 one. Any error or no
     * match returns the fallback text.
     */
    fun getIpAddress(): String {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()

            for (networkInterface in interfaces) {
                val name = networkInterface.name?.lowercase(Locale.ROOT).orEmpty()
                if (networkInterface.isUp &&
                    !networkInterface.isLoopback &&
                    (
                            name.contains("wlan") ||
                                    name.contains("eth") ||
                                    name.contains("ap") ||
                                    name.contains("en")
                            )
                ) {
                    val addresses = networkInterface.inetAddresses?.let { Collections.list(it) }.orEmpty()
                    for (address in addresses) {
                        if (!address.isLoopbackAddress &&
                            address is Inet4Address
                        ) {
                            return address.hostAddress ?: "IP não encontrado"
                        }
                    }
                }
            }
            "IP não encontrado"
        } catch (error: Exception) {
            Log.e(TAG, "Erro ao obter IP", error)
            "IP não encontrado"
        }
    }

    /**
     * Serves one connection on a new daemon thread. client.use closes the socket however the
     * handler ends, including the early return@use exits.
     */
    private fun handleClient(client: Socket) {
        Thread {
            client.use { socket ->
                try {
                    // A client that stays silent for 5 seconds makes readLine throw. That lands in
                    // the catch, so no response is written.
                    socket.soTimeout = 5000

                    val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                    val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream()))

                    // A null from readLine, when the connection closed before any data, becomes
                    // empty and gets a 400.
                    val requestLine = reader.readLine().orEmpty()

                    if (requestLine.isBlank()) {
                        writeResponse(
                            writer = writer,
                            statusCode = 400,
                            statusText = "Bad Request",
                            body = "Requisicao invalida"
                        )
                        return@use
                    }

                    Log.d(TAG, "HTTP request: $requestLine")

                    // 'GET /buscar?texto=a%20b HTTP/1.1' gives method GET and target
                    // /buscar?texto=a%20b. Missing parts become empty strings.
                    val parts = requestLine.split(" ")
                    val method = parts.getOrNull(0).orEmpty()
                    val target = parts.getOrNull(1).orEmpty()

                    // Consome os headers até o corpo da requisição.
                    while (true) {
                        val header = reader.readLine() ?: break
                        if (header.isBlank()) break
                    }

                    // Only GET is handled, and a request body is never read.
                    if (method != "GET") {
                        writeResponse(
                            writer = writer,
                            statusCode = 405,
                            statusText = "Method Not Allowed",
                            body = "Use GET"
                        )
                        return@use
                    }

                    // For target '/buscar?texto=a%20b' the path is '/buscar' and the query is
                    // 'texto=a%20b'. Without '?', the query is empty.
                    val path = target.substringBefore("?")
                    val query = target.substringAfter("?", "")
                    val command = parseCommand(path, query)

                    // Unknown paths and known paths missing their required parameter both get a
                    // 404 with the help page.
                    if (command == null) {
                        writeResponse(
                            writer = writer,
                            statusCode = 404,
                            statusText = "Not Found",
                            body = buildHelpPage()
                        )
                        return@use
                    }

                    Log.d(TAG, "Comando HTTP recebido: $command")

                    // Runs on this client thread, and several clients can trigger it at the same
                    // time.
                    onCommandReceived(command)
                    onStatusChanged("Último comando HTTP: $command")

                    // The command can carry client-supplied text from /buscar, /voice or /remote,
                    // so it is escaped before going into the HTML.
                    val safeCommand = escapeHtml(command)

                    writeResponse(
                        writer = writer,
                        statusCode = 200,
                        statusText = "OK",
                        body = """
                            <html>
                            <head><meta charset="utf-8"></head>
                            <body style="background:#111;color:#fff;font-family:sans-serif;padding:20px;">
                                <h2>ZTV HTTP OK</h2>
                                <p>Comando enviado: <b>$safeCommand</b></p>
                            </body>
                            </html>
                        """.trimIndent()
                    )
                } catch (error: Exception) {
                    // Errors here, including the read timeout, send no HTTP response; use still
                    // closes the socket.
                    Log.e(TAG, "Erro ao tratar cliente HTTP", error)
                    onStatusChanged("Erro ao processar comando HTTP")
                }
            }
        }.apply {
            name = "ControleRemotoHttpClienteThread"
            isDaemon = true
            start()
        }
    }

    /**
     * Path matching ignores case, while parameter values keep the client's case except for
     * /remote. '/Remote?cmd=play' gives 'PLAY', '/buscar?texto=homem%20aranha' gives 'BUSCAR:homem
     * aranha', and '/voice' without text gives null.
     */
    private fun parseCommand(path: String, query: String): String? {
        return when (path.lowercase(Locale.ROOT)) {
            "/" -> "STATUS"

            "/cima" -> "CIMA"
            "/baixo" -> "BAIXO"
            "/esquerda" -> "ESQUERDA"
            "/direita" -> "DIREITA"
            "/ok" -> "OK"
            "/voltar" -> "VOLTAR"

            "/play" -> "PLAY"
            "/pause" -> "PAUSE"

            "/buscar" -> {
                val termo = extractQueryParam(query, "texto")
                if (termo.isNotBlank()) "BUSCAR:$termo" else null
            }

            "/voice" -> {
                val text = extractQueryParam(query, "text")
                // Unlike the other routes, /voice returns the text with no prefix, so it can equal
                // any fixed command name.
                if (text.isNotBlank()) text else null
            }

            "/remote" -> {
                val cmd = extractQueryParam(query, "cmd")
                if (cmd.isNotBlank()) cmd.uppercase(Locale.ROOT) else null
            }

            else -> null
        }
    }

    /**
     * Returns the decoded value of the first pair whose name matches key exactly, case-sensitive,
     * or empty when none matches. Pairs without '=' or with an empty name are skipped. URLDecoder
     * turns '+' into a space, so 'a=1&texto=x+y' with key texto gives 'x y'. A malformed escape
     * such as '%zz' throws, and the raw value is returned instead.
     */
    private fun extractQueryParam(query: String, key: String): String {
        val pairs = query.split("&")

        for (pair in pairs) {
            val index = pair.indexOf("=")
            if (index <= 0) continue

            val name = pair.substring(0, index)
            val value = pair.substring(index + 1)

            if (name == key) {
                return try {
                    URLDecoder.decode(value, "UTF-8")
                } catch (e: Exception) {
                    value
                }
            }
        }

        return ""
    }

    /**
     * Lists the fixed paths and /buscar only; /, /voice and /remote are accepted but not listed.
     */
    private fun buildHelpPage(): String {
        val ip = getIpAddress()

        return """
            <html>
            <head><meta charset="utf-8"></head>
            <body style="background:#111;color:#fff;font-family:sans-serif;padding:20px;">
                <h2>ZTV Controle HTTP</h2>
                <p>Servidor ativo em <b>http://$ip:$port</b></p>
                <p>Comandos disponíveis:</p>
                <ul>
                    <li>/cima</li>
                    <li>/baixo</li>
                    <li>/esquerda</li>
                    <li>/direita</li>
                    <li>/ok</li>
                    <li>/voltar</li>
                    <li>/play</li>
                    <li>/pause</li>
                    <li>/buscar?texto=homem%20aranha</li>
                </ul>
            </body>
            </html>
        """.trimIndent()
    }

    private fun writeResponse(
        writer: BufferedWriter,
        statusCode: Int,
        statusText: String,
        body: String
    ) {
        // Content-Length is the UTF-8 byte count of the body, not its character count: 'é' counts
        // as two.
        val bytes = body.toByteArray(Charsets.UTF_8)

        writer.write("HTTP/1.1 $statusCode $statusText\r\n")
        writer.write("Content-Type: text/html; charset=UTF-8\r\n")
        writer.write("Content-Length: ${bytes.size}\r\n")
        // Tells the client that no further request is read on this socket, matching the
        // one-request-per-connection handling.
        writer.write("Connection: close\r\n")
        writer.write("\r\n")
        writer.write(body)
        writer.flush()
    }

    private fun closeServerSocket() {
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao fechar servidor HTTP", e)
        } finally {
            // Cleared even when close throws, so later calls see no socket.
            serverSocket = null
        }
    }

    /**
     * '&' is replaced first so the entities added for '<' and '>' are not escaped a second time.
     * Quotes are left unchanged.
     */
    private fun escapeHtml(text: String): String {
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }
}
