/*
 * Runs a TCP server for POS terminals and forwards each parsed operate to the handler as message
 * 666, with the sender's IP filled in. startDataService binds the port and starts an accept
 * thread, which starts one reader thread per connection. Every open socket is kept in connections,
 * so stopDataService can close the server and all clients; those threads then end through their
 * IOExceptions. One instance is shared, and each getInstance call replaces the handler it reports
 * to.
 */
package cn.valririo.www.tvBrand

import android.content.Context
import android.os.Handler
import cn.valririo.www.tvBrand.log.Logger
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.vo.TvOperate
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * Takes the operates that POS terminals on the LAN send: one TvOperate in JSON a line, over TCP on [PORT].
 */
class TvServiceReceiveData private constructor() {

    /**
     * Volatile because reader threads read it while getInstance may replace it from another
     * thread.
     */
    @Volatile
    private var handler: Handler? = null
    private var serverSocket: ServerSocket? = null
    private val connections = CopyOnWriteArraySet<Socket>()

    @Synchronized
    fun startDataService() {
        // A start while the server runs does nothing, so the port is bound at most once between
        // stops.
        if (serverSocket != null) {
            return
        }
        val server = try {
            ServerSocket().apply {
                // Lets a restart bind the port again while sockets from the previous run are still
                // in TIME_WAIT.
                reuseAddress = true
                bind(InetSocketAddress(PORT))
            }
        } catch (e: IOException) {
            Logger.info("客户端_log: 监听端口 $PORT 失败：${e.message}")
            return
        }
        serverSocket = server
        thread(name = "TvServiceReceiveData") {
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (e: IOException) {
                    // accept throws once stopDataService closes the server, which ends this loop.
                    break
                }
                // Registered before its reader starts, so a stop that comes during reading closes
                // this socket as well.
                connections.add(socket)
                thread(name = "TvServiceReceiveData-client") { receive(socket) }
            }
        }
    }

    private fun receive(socket: Socket) {
        try {
            socket.getInputStream().bufferedReader().forEachLine { line ->
                val tvOperate = try {
                    // An empty line gives null from Gson and is logged like malformed JSON.
                    GsonUtil.getInstance().fromJson(line, TvOperate::class.java)
                } catch (e: JsonParseException) {
                    null
                }
                if (tvOperate == null) {
                    Logger.info("客户端_log: 无法解析的数据：$line")
                } else {
                    tvOperate.clientIp = socket.inetAddress.hostAddress
                    handler?.obtainMessage(666, tvOperate)?.sendToTarget()
                }
            }
        } catch (e: IOException) {
            // The terminal went away or the service stopped.
        } finally {
            // Runs however reading ends (end of stream, stop or error), so no finished socket is
            // left in connections.
            connections.remove(socket)
            socket.close()
        }
    }

    @Synchronized
    fun stopDataService() {
        serverSocket?.close()
        serverSocket = null
        connections.forEach { it.close() }
        connections.clear()
    }

    companion object {
        const val PORT = 9527

        private var instance: TvServiceReceiveData? = null

        /** The one instance, handing it the handler that receives the operates. */
        @Synchronized
        fun getInstance(context: Context, handler: Handler): TvServiceReceiveData {
            return (instance ?: TvServiceReceiveData().also { instance = it }).also { it.handler = handler }
        }
    }
}
