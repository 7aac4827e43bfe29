/*
 * Downloads every model file that ModelFiles reports missing, then checks and installs each one,
 * running as a WorkManager job with a foreground notification. start enqueues one unique job under
 * WORK and cancel stops it. doWork first checks free space, then for each spec runs fetch, which
 * streams bytes into a part file and resumes with an HTTP Range header. It then runs
 * verifyAndInstall, which checks size and SHA-256 and then renames the file or unzips it into
 * place. Outcomes become WorkManager results: Fatal gives a failure with a message under
 * KEY_ERROR, IOException gives a limited number of retries, and anything else gives a failure.
 */
package com.dranotra.setup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.dranotra.BuildConfig
import com.dranotra.Config
import com.dranotra.ui.ModelSetupActivity
import com.dranotra.util.ActionLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-time foreground worker that fetches the on-device models.
 * Runs as a foreground (dataSync) worker while downloading.
 *
 * Network policy: unmetered networks by default (UNMETERED constraint). If
 * mobile data is allowed, the constraint widens to CONNECTED.
 *
 * Resumability: every byte already on disk survives retries, reboots and process
 * death (ranged part file). Integrity: size then sha256 before a model goes live.
 */
class ModelDownloadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    companion object {
        /**
         * Unique work name shared by start and cancel; every file stage reads or writes the spec's
         * part file, so a replaced or cancelled job keeps what it had already downloaded.
         */
        const val WORK = "model-download"

        // Progress/status keys.
        const val KEY_PHASE = "phase"   // "download" | "verify" | "unpack"
        const val KEY_FILE = "file"     // spec id
        const val KEY_ERROR = "error"   // terminal, user-facing message

        /**
         * runAttemptCount starts at 0, so attempts 0, 1 and 2 return retry on an IOException and
         * the fourth run, with count 3, fails with a message.
         */
        private const val MAX_AUTO_RETRIES = 3
        private const val CHANNEL = "models"
        private const val NOTIF_ID = 4201

        /**
         * Decimal gigabytes: 1_500_000_000 bytes gives "1.50 GB", formatted with the default
         * locale.
         */
        fun gb(b: Long): String = "%.2f GB".format(b / 1e9)

        /** Enqueue (or restart) the unique download. */
        fun start(ctx: Context) {
            // The network type is fixed when the job is enqueued, so a changed mobile-data setting
            // only applies after start is called again.
            val net = if (ModelFiles.allowMobile(ctx)) {
                NetworkType.CONNECTED
            } else {
                NetworkType.UNMETERED
            }
            // With linear backoff, each retry waits 15 seconds longer than the one before.
            val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(net)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any running or queued download under WORK and starts this request
            // instead.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        /**
         * Returns the Operation so callers can wait for the cancel to take effect.
         */
        fun cancel(ctx: Context): Operation =
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }

    /** Terminal failure with a user-facing message (not auto-retried). */
    class Fatal(msg: String) : Exception(msg)

    /**
     * Everything runs on the IO dispatcher because the network, hashing and unzipping code below
     * all block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        try {
            // Foreground promotion is best effort; the download goes on without it.
            runCatching {
                // A total of 0 gives an indeterminate progress bar until real byte counts are
                // known.
                setForeground(foregroundInfo("Preparing download…", 0, 0))
            }
            val missing = ModelFiles.missing(ctx)
            // When nothing is missing, the job succeeds without opening any connection.
            if (missing.isEmpty()) return@withContext Result.success()

            val needed = ModelFiles.bytesNeeded(ctx)
            val free = ModelFiles.freeBytes(ctx)
            // Space is checked before any network use; Fatal is not retried automatically, so the
            // user must free space and tap Retry.
            if (free < needed) {
                throw Fatal(
                    "Not enough free space: need ${gb(needed)}, only ${gb(free)} free. " +
                        "Free up space and tap Retry.",
                )
            }

            for (spec in missing) {
                // A stop between stages leaves the part file as it is, and the next run resumes
                // from there.
                if (isStopped) return@withContext Result.retry()
                fetch(spec)
                // fetch also returns early when stopped, so this check keeps a partial file from
                // reaching verification.
                if (isStopped) return@withContext Result.retry()
                verifyAndInstall(spec)
            }

            ActionLog.add("models: download complete")
            Result.success()
        } catch (e: Fatal) {
            ActionLog.add("models: ${e.message}")
            Result.failure(workDataOf(KEY_ERROR to e.message))
        } catch (e: IOException) {
            // Transient network failure: bounded auto-retry; the part file
            // resumes from the byte we reached.
            ActionLog.add("models: network error (attempt ${runAttemptCount + 1}): ${e.message}")
            if (runAttemptCount < MAX_AUTO_RETRIES) {
                Result.retry()
            } else {
                Result.failure(
                    workDataOf(
                        KEY_ERROR to
                            "Download interrupted (${e.message ?: "network error"}). " +
                            "Tap Retry to resume.",
                    ),
                )
            }
        } catch (e: Throwable) {
            // Coroutine cancellation is rethrown so the worker stops as cancelled instead of
            // reporting a failure.
            if (e is CancellationException) throw e
            // Any unexpected failure must end in a recoverable state,
            // never a dead progress bar.
            ActionLog.add("models: unexpected error: $e")
            Result.failure(
                workDataOf(
                    KEY_ERROR to "Download stopped (${e.javaClass.simpleName}). Tap Retry to resume.",
                ),
            )
        }
    }

    /** Download one file into its .part, resuming from whatever is on disk. */
    private suspend fun fetch(spec: ModelFiles.Spec) {
        val ctx = applicationContext
        val part = spec.part(ctx)
        // A part file longer than the expected size cannot be a valid prefix of the file, so it is
        // deleted.
        if (part.length() > spec.size) part.delete() // wrong-size part: start over

        // A complete part file left by an earlier run goes straight to verification.
        if (part.length() == spec.size) return // complete, awaiting verification

        // Resume offset: with 300_000_000 bytes on disk the request sends "Range:
        // bytes=300000000-".
        var appended = part.length()
        val conn = open(spec.url, appended)
        try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // A 200 reply carries the whole body from byte 0, so the count resets and the
                    // output stream below opens in overwrite mode.
                    appended = 0L // server ignored our Range (or fresh file): restart
                    part.delete()
                }
                // A 206 reply starts at the requested offset, so new bytes are appended to the
                // part file.
                HttpURLConnection.HTTP_PARTIAL -> Unit
                // Status 416 means the offset is past what the server has; deleting the part file
                // makes the retry start from zero, and the retry counts against MAX_AUTO_RETRIES.
                416 -> {
                    part.delete()
                    throw IOException("range not satisfiable, restarting")
                }
                else -> throw IOException(
                    "HTTP ${conn.responseCode} from ${URL(spec.url).host}",
                )
            }

            val buf = ByteArray(256 * 1024)
            var lastEmit = 0L
            // The output opens in append mode only when resuming; use closes both streams even on
            // the early return.
            conn.inputStream.use { input ->
                FileOutputStream(part, appended > 0).use { out ->
                    while (true) {
                        // This return leaves fetch itself, skipping the length check at the end;
                        // the bytes already written are kept when the stream closes.
                        if (isStopped) return // checkpointed; resumes next run
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        appended += n
                        val now = System.currentTimeMillis()
                        // Progress and notification updates happen at most once a second, not once
                        // per 256 KiB read.
                        if (now - lastEmit > 1000) {
                            lastEmit = now
                            setProgress(
                                workDataOf(KEY_PHASE to "download", KEY_FILE to spec.id),
                            )
                            // Notification percentages come from ModelFiles.doneBytes against
                            // totalBytes, so they span all files, not just this one.
                            runCatching {
                                setForeground(
                                    foregroundInfo(
                                        spec.label,
                                        ModelFiles.doneBytes(ctx),
                                        ModelFiles.totalBytes(),
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        // A body that ends short becomes an IOException, so a retry resumes from the current
        // length.
        if (part.length() < spec.size) throw IOException("connection closed early")
        // Exactly at spec.size now; verification proper (sha256) happens next.
    }

    /**
     * GET with manual redirect handling; redirects to anything but HTTPS
     * are refused.
     */
    private fun open(url: String, from: Long): HttpURLConnection {
        var current = URL(url)
        // At most eight requests are made, the first plus up to seven redirects; each redirect
        // response is disconnected before the next hop.
        repeat(8) {
            val conn = (current.openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand so the scheme of each hop can be checked below.
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty(
                    "User-Agent",
                    "${Config.appName()}/${BuildConfig.VERSION_NAME} (Android)",
                )
                // Asking for the identity encoding keeps the bytes on disk and the Range offsets
                // in the same units as spec.size.
                setRequestProperty("Accept-Encoding", "identity")
                // The Range header is sent again on every hop, so a resumed request stays ranged
                // after a redirect.
                if (from > 0) setRequestProperty("Range", "bytes=$from-")
            }
            val code = conn.responseCode
            // Any non-3xx reply, errors included, is returned for fetch to judge by its status
            // code.
            if (code !in 300..399) return conn
            val location = conn.getHeaderField("Location")
                ?: throw IOException("redirect without location")
            conn.disconnect()
            // A relative Location is resolved against the URL that sent it.
            current = URL(current, location)
            // A non-HTTPS redirect is Fatal, so it is never retried automatically.
            if (current.protocol != "https") {
                throw Fatal("Refusing a non-HTTPS download link")
            }
        }
        throw IOException("too many redirects")
    }

    /** Size, sha256 and (for zip models) unpack: the go-live gate. */
    private suspend fun verifyAndInstall(spec: ModelFiles.Spec) {
        val ctx = applicationContext
        val part = spec.part(ctx)
        setProgress(workDataOf(KEY_PHASE to "verify", KEY_FILE to spec.id))
        runCatching {
            setForeground(foregroundInfo("Checking ${spec.label}…", ModelFiles.doneBytes(ctx), ModelFiles.totalBytes()))
        }

        // Checking the size first avoids hashing a file that cannot match.
        if (part.length() != spec.size) {
            part.delete()
            throw Fatal("${spec.label}: wrong size, deleted. Tap Retry.")
        }
        val digest = sha256(part)
        // sha256 returns lowercase hex, so the comparison ignores case to accept an uppercase
        // expected value.
        if (!digest.equals(spec.sha256, ignoreCase = true)) {
            part.delete()
            // A hash mismatch is never retried automatically: the user gets a clean slate.
            throw Fatal("${spec.label}: checksum did not match, the file was deleted. Tap Retry.")
        }

        val target = spec.target(ctx)
        when (spec.kind) {
            ModelFiles.Kind.FILE -> {
                // The old target is deleted first so the rename can succeed; a failed rename
                // leaves the verified part file in place.
                target.delete()
                if (!part.renameTo(target)) throw Fatal("Could not move ${spec.label} into place")
            }
            ModelFiles.Kind.ZIP_DIR -> {
                setProgress(workDataOf(KEY_PHASE to "unpack", KEY_FILE to spec.id))
                // Unpacking into a sibling temp directory keeps an existing target untouched if
                // the unzip throws.
                val tmp = File(target.parentFile, target.name + ".unpack")
                tmp.deleteRecursively()
                unzipStripTop(part, tmp)
                // The old directory is swapped for the new one only after a full unzip.
                target.deleteRecursively()
                if (!tmp.renameTo(target)) throw Fatal("Could not move ${spec.label} into place")
                // The zip is deleted only after its contents are in place; for FILE the rename
                // already consumed it.
                part.delete()
            }
        }
        ActionLog.add("models: ${spec.id} ready (${spec.size} bytes, sha256 ok)")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(1 shl 20)
        f.inputStream().use { inp ->
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unzipStripTop(zip: File, dest: File) {
        dest.mkdirs()
        // The trailing separator keeps a sibling such as "dest2" from passing the prefix test for
        // "dest".
        val root = dest.canonicalPath + File.separator
        zip.inputStream().buffered().let { ZipInputStream(it) }.use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                // Strip the archive's single top folder.
                val rel = entry.name.replace('\\', '/').substringAfter('/', "")
                if (rel.isEmpty()) continue
                val out = File(dest, rel)
                // Entries whose canonical path resolves outside dest, for example through "..",
                // stop the install with Fatal.
                if (!out.canonicalPath.startsWith(root)) {
                    throw Fatal("Bad path in speech model zip")
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only the current entry, because ZipInputStream ends each
                    // entry's data at its boundary.
                    out.outputStream().use { zis.copyTo(it) }
                }
            }
        }
    }

    private fun foregroundInfo(text: String, done: Long, total: Long): ForegroundInfo {
        val ctx = applicationContext
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created on first use with low importance, so progress updates make no
        // sound.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel(CHANNEL, "Model download", NotificationManager.IMPORTANCE_LOW)
                .also { nm.createNotificationChannel(it) }
        }
        // Tapping the notification opens ModelSetupActivity.
        val pi = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, ModelSetupActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Example: done 750_000_000 of total 3_000_000_000 gives 25; the multiplication is done on
        // Long.
        val pct = if (total > 0) ((done * 100) / total).toInt() else 0
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("${Config.appName()}: downloading models")
            .setContentText(if (total > 0) "$text  $pct%" else text)
            .setProgress(100, pct, total == 0L)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
        // The fixed id makes each call update the same notification, and the dataSync type marks
        // it as a data transfer service.
        return ForegroundInfo(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
