package com.dranotra

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dranotra.util.ActionLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1, process start: Graph.app, the action log's file and the periodic "ingest" work. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun processStart() {
        val ctx = RuntimeEnvironment.getApplication()
        assertSame(ctx, Graph.app)

        val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("ingest").get()
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
        assertNotNull(infos[0].periodicityInfo)

        ActionLog.add("hello")
        assertTrue(File(ctx.filesDir, "actions.log").readText().contains("hello"))
    }
}
