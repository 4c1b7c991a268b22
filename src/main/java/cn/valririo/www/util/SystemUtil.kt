/*
 * Reads facts about the device for the app: its version name, an IPv4 address on the LAN, and a
 * device id kept across runs.
 */
package cn.valririo.www.util

import cn.valririo.www.showScreen.ValririoApp
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

object SystemUtil {

    /** The manifest's versionName. */
    fun getVerCode(): String {
        val app = ValririoApp.instance
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    }

    /** The first non-loopback IPv4 address, which POS terminals are pointed at; empty when none. */
    fun getLocalIP(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        // Interfaces are taken in the order the system lists them, so with several networks the
        // address returned depends on that order.
        return interfaces.flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress.orEmpty()
    }

    /** A UUID made once and kept in the app's SharedPreferences. */
    fun getLocalDeviceUid(): String {
        val app = ValririoApp.instance
        // The first call makes and saves the id; later calls read the same id back until the app's
        // data is cleared.
        return app.readSp("device_uid") ?: UUID.randomUUID().toString().also { app.saveToSp("device_uid", it) }
    }
}
