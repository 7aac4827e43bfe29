package com.dranotra.agent

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs a launchable app in Robolectric's package manager. */
fun installApp(label: String, pkg: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Answers every question with [yes]; keeps the questions and the spoken chunks. */
class TestIO(private val yes: Boolean = true) : AgentIO {
    val asked = ArrayList<String>()
    val spoken = ArrayList<Pair<String, Boolean>>()
    override suspend fun confirm(question: String) = yes.also { asked += question }
    override suspend fun onSpeakChunk(text: String, flush: Boolean) { spoken += text to flush }
}
