/*
 * Checks two helpers on plain files and numbers, without Robolectric: which WorkManager database
 * file is picked for an API level, and how stop-reason codes become labels.
 */
package com.data.appinspect.workmanager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class AppInspectWorkManagerInsightsKtTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun resolveWorkDatabasePathPrefersNoBackupFromApi23AndFallsBackToDefault() {
        val noBackupDirectory: File = folder.newFolder("no_backup")
        val defaultPath = File(folder.newFolder("databases"), WorkDatabaseName)

        // With neither file present the result is null, not the default path.
        assertNull(resolveWorkDatabasePath(defaultPath, noBackupDirectory, 23))

        defaultPath.createNewFile()
        assertEquals(defaultPath, resolveWorkDatabasePath(defaultPath, noBackupDirectory, 23))

        val noBackupPath = File(noBackupDirectory, WorkDatabaseName).apply { createNewFile() }
        assertEquals(noBackupPath, resolveWorkDatabasePath(defaultPath, noBackupDirectory, 23))
        // At API 22 the no_backup copy is passed over even though it exists.
        assertEquals(defaultPath, resolveWorkDatabasePath(defaultPath, noBackupDirectory, 22))
    }

    @Test
    fun toStopReasonLabelOrNullNamesKnownCodesAndKeepsUnknownNumbers() {
        assertNull(toStopReasonLabelOrNull(null))
        // -256 gives null while -512 gives UNKNOWN; a code with no name falls back to STOP_REASON_
        // plus the number, as 20 shows.
        assertNull(toStopReasonLabelOrNull(-256))
        assertEquals("UNKNOWN", toStopReasonLabelOrNull(-512))
        assertEquals("CONSTRAINT_CONNECTIVITY", toStopReasonLabelOrNull(7))
        assertEquals("STOP_REASON_20", toStopReasonLabelOrNull(20))
    }
}
