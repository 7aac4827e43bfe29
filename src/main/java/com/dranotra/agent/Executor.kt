package com.dranotra.agent

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.provider.Settings
import com.dranotra.Config
import com.dranotra.ingest.ScreenService
import com.dranotra.util.ActionLog
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Does the device actions [ActionParser] names: apps through the package manager, the screen
 * through [ScreenService], toggles through the system's own APIs. Each gives a short result line.
 */
class Executor(private val context: Context) {

    /** The screen read last; the ids of tap and type refer to its elements. */
    var lastScreen: ScreenService.Screen? = null
        private set

    /** Launchable apps as (label, package), for [AppMatcher]. */
    fun apps(): List<Pair<String, String>> {
        val pm = context.packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .distinctBy { it.second }
    }

    /** Reads the current screen; null while the Accessibility service is off. */
    fun readScreen(): ScreenService.Screen? = ScreenService.instance?.readScreen().also { lastScreen = it }

    /** The element a tap names: its id on the last screen, else its text or label on a fresh read. */
    fun target(a: JSONObject): ScreenService.Element? {
        if (a.has("id")) return lastScreen?.elements?.getOrNull(a.optInt("id"))
        val want = a.optString("text").ifBlank { a.optString("label") }
        val elements = readScreen()?.elements ?: return null
        return elements.firstOrNull { it.text.equals(want, true) } ?: elements.firstOrNull { it.text.contains(want, true) }
    }

    suspend fun run(a: JSONObject): String {
        val action = a.optString("action")
        val line = when (action) {
            "wait" -> {
                delay(a.optLong("seconds", 1) * 1000)
                "Waited."
            }
            "open_app" -> openApp(a.optString("name"))
            "toggle" -> toggle(a.optString("what"), a.optBoolean("on", true))
            else -> screenAction(action, a)
        }
        ActionLog.add("action: $a → $line")
        if (action != "wait") settle()
        return line
    }

    private fun openApp(name: String): String {
        val app = AppMatcher.match(name, context.packageName, apps()) as? AppMatcher.Match.Found
            ?: return "No app called \"$name\"."
        val launch = context.packageManager.getLaunchIntentForPackage(app.pkg) ?: return "${app.label} can't be opened."
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "Opened ${app.label}."
    }

    private fun screenAction(action: String, a: JSONObject): String {
        val s = ScreenService.instance ?: return "Screen control is off: turn it on in Accessibility settings."
        return when (action) {
            "tap" -> {
                val el = target(a) ?: return "No such element on the screen."
                if (s.click(el.id)) "Tapped \"${el.text}\"." else "Couldn't tap \"${el.text}\"."
            }
            "type" -> {
                val el = (if (a.has("id")) target(a) else readScreen()?.elements?.firstOrNull { it.editable })
                    ?: return "No text field on the screen."
                if (s.typeText(el.id, a.optString("text"))) "Typed \"${a.optString("text")}\"." else "Couldn't type there."
            }
            "scroll" -> {
                val forward = a.optString("dir") != "up"
                if (s.scroll(forward)) "Scrolled ${if (forward) "down" else "up"}." else "Nothing to scroll."
            }
            "back" -> if (s.back()) "Went back." else "Couldn't go back."
            "home" -> if (s.home()) "Went to the home screen." else "Couldn't go home."
            else -> "I can't do \"$action\"."
        }
    }

    private fun toggle(what: String, on: Boolean): String = when (what) {
        "wifi" -> {
            // Since Android 10 only the system may switch Wi-Fi: then its panel is shown instead.
            @Suppress("DEPRECATION")
            if (context.getSystemService(WifiManager::class.java).setWifiEnabled(on)) switched(what, on)
            else settings(Settings.Panel.ACTION_WIFI, what, on)
        }
        "bluetooth" -> {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            val allowed = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
            @Suppress("DEPRECATION", "MissingPermission")
            if (adapter != null && allowed && (if (on) adapter.enable() else adapter.disable())) switched(what, on)
            else settings(Settings.ACTION_BLUETOOTH_SETTINGS, what, on)
        }
        "flashlight" -> {
            val cm = context.getSystemService(CameraManager::class.java)
            val id = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            if (id == null) "This phone has no flashlight."
            else {
                cm.setTorchMode(id, on)
                switched(what, on)
            }
        }
        else -> "I can't switch \"$what\"."
    }

    private fun switched(what: String, on: Boolean) = "Turned $what ${if (on) "on" else "off"}."

    private fun settings(action: String, what: String, on: Boolean): String {
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "Opened the $what settings: switch it ${if (on) "on" else "off"} there."
    }

    /**
     * Waits until the screen's element count has stayed the same for [Config.SETTLE_QUIET_MS], at
     * most [Config.SETTLE_CAP_MS]; at once while the Accessibility service is off.
     */
    private suspend fun settle() {
        if (ScreenService.instance == null) return
        var last = -1
        var quiet = 0L
        var waited = 0L
        while (waited < Config.SETTLE_CAP_MS && quiet < Config.SETTLE_QUIET_MS) {
            delay(SETTLE_POLL_MS)
            waited += SETTLE_POLL_MS
            val n = readScreen()?.elements?.size ?: -1
            if (n == last) quiet += SETTLE_POLL_MS else { last = n; quiet = 0 }
        }
    }

    private companion object {
        const val SETTLE_POLL_MS = 100L
    }
}
