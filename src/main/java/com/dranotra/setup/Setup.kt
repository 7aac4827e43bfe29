package com.dranotra.setup

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import com.dranotra.Config
import com.dranotra.ingest.NotifListener
import com.dranotra.ingest.ScreenService

/**
 * The permission + battery checklist. We cannot silently grant these — each is
 * a one-tap grant. [next] walks the user through them one step per call.
 * Runtime data perms (SMS/call log/contacts/calendar/notifications) are asked
 * up front via requestPermissions(); the special grants each need a settings
 * screen and get one deep link apiece.
 */
object Setup {

    /** True if all runtime perms are granted. */
    fun hasPermissions(ctx: Context): Boolean =
        RUNTIME.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Mic only. */
    fun hasMic(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Covers all-files access, which only exists from API 30.
     */
    fun hasFiles(): Boolean = Environment.isExternalStorageManager()

    fun batteryExempt(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    /** Whether Android settings currently hold Accessibility on for this app's ScreenService. */
    fun isAccessibilityEnabledInSettings(ctx: Context): Boolean {
        // A listed service does not count while the global accessibility switch is off.
        val accessibilityEnabled = Settings.Secure.getInt(
            ctx.contentResolver,
            Settings.Secure.ACCESSIBILITY_ENABLED,
            0,
        ) == 1
        if (!accessibilityEnabled) return false

        val enabledServices = Settings.Secure.getString(
            ctx.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // The setting is a colon-separated list in which a service may appear in full or short
        // component form, so both forms are compared, ignoring case.
        val flatName = ComponentName(ctx, ScreenService::class.java).flattenToString()
        val shortName = ComponentName(ctx.packageName, ScreenService::class.java.name)
            .flattenToShortString()

        return enabledServices
            .split(':')
            .any { it.equals(flatName, ignoreCase = true) || it.equals(shortName, ignoreCase = true) }
    }

    private val RUNTIME = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Advance one step. Returns a status line for the UI and has fired the
     * matching permission/settings screen; null means everything is granted.
     */
    fun next(a: Activity): String? {
        // Data URI for the per-app all-files and battery screens.
        val pkg = Uri.parse("package:${a.packageName}")
        return when {
            // Each call handles only the first unmet step, in this order, so the user is sent to
            // one screen at a time.
            !hasPermissions(a) -> {
                // The result is not awaited here; the next call checks the grants again.
                a.requestPermissions(RUNTIME, 1)
                "allow each permission prompt, then tap Setup again"
            }
            // This step depends on the running ScreenService.instance, not on
            // isAccessibilityEnabledInSettings.
            ScreenService.instance == null -> {
                a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                "open Installed apps (Samsung: Installed apps / Downloaded apps), choose ${Config.appName()} and switch it on, then come back. " +
                    "If it is greyed out (\"Restricted setting\"), open Settings > Apps > ${Config.appName()}, tap the ⋮ menu, choose Allow restricted settings, then try again"
            }
            !NotifListener.connected -> {
                a.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                "switch on notification access for ${Config.appName()}, then come back"
            }
            !hasFiles() -> {
                a.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg))
                "allow access to all files, then come back"
            }
            // This dialog only covers battery optimization; background limits need the user to
            // change them by hand.
            !batteryExempt(a) -> {
                a.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg))
                "choose Allow, then also add the app under Battery > Background usage limits > Never sleeping apps"
            }
            else -> null
        }
    }
}
