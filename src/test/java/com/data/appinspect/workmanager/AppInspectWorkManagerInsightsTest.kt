/*
 * Runs AppInspectWorkManagerInsights.listWork against real SQLite files built under Robolectric's
 * application context. Each test writes its own tables to the noBackupFilesDir file named
 * WorkDatabaseName, where the tests expect listWork to look. Data blobs use the layout
 * androidx.work.Data.fromByteArray reads back, so decoded input, output and progress maps can be
 * checked. The cases are a full schema, no file, an older schema with undecodable bytes, and a
 * malformed id.
 */
package com.data.appinspect.workmanager

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AppInspectWorkManagerInsightsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs the schema statements before fill so the tables exist for its inserts, and closes the
     * database through use before listWork opens the file.
     */
    private fun writeDatabase(vararg statements: String, fill: SQLiteDatabase.() -> Unit) {
        val file = File(context.noBackupFilesDir, WorkDatabaseName)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { database: SQLiteDatabase ->
            statements.forEach { database.execSQL(it) }
            database.fill()
        }
    }

    /**
     * Builds one parameterized INSERT from the pairs, e.g. row("t", "a" to 1, "b" to null) runs
     * INSERT INTO t (a, b) VALUES (?, ?) with [1, null]; any column left out stays NULL.
     */
    private fun SQLiteDatabase.row(table: String, vararg values: Pair<String, Any?>) =
        execSQL(
            "INSERT INTO $table (${values.joinToString { it.first }}) VALUES (${values.joinToString { "?" }})",
            values.map { it.second }.toTypedArray(),
        )

    /**
     * Writes an int count, then each key with writeUTF and its value with writeObject, the order
     * fromByteArray reads them in; values must be Serializable or null.
     */
    private fun dataBlob(vararg entries: Pair<String, Any?>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { output: ObjectOutputStream ->
            output.writeInt(entries.size)
            entries.forEach { (key: String, value: Any?) ->
                output.writeUTF(key)
                output.writeObject(value)
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun listWorkReturnsNewestEnqueueFirstWithNamesTagsDataAndLabels() {
        val oldest = UUID.randomUUID()
        val tied = UUID.randomUUID()
        val newest = UUID.randomUUID()
        writeDatabase(
            "CREATE TABLE workspec (id TEXT, state INTEGER, worker_class_name TEXT, input BLOB, output BLOB," +
                " interval_duration INTEGER, last_enqueue_time INTEGER, schedule_requested_at INTEGER," +
                " requires_charging INTEGER, required_network_type INTEGER, backoff_policy INTEGER," +
                " run_in_foreground INTEGER, stop_reason INTEGER)",
            "CREATE TABLE workname (work_spec_id TEXT, name TEXT)",
            "CREATE TABLE worktag (work_spec_id TEXT, tag TEXT)",
            "CREATE TABLE workprogress (work_spec_id TEXT, progress BLOB)",
        ) {
            // oldest has the largest schedule_requested_at yet is expected last, so
            // last_enqueue_time orders first; tied and newest share 200, and the expected order
            // puts newest (5) before tied (1).
            row("workspec", "id" to oldest.toString(), "last_enqueue_time" to 100L, "schedule_requested_at" to 9L)
            row("workspec", "id" to tied.toString(), "last_enqueue_time" to 200L, "schedule_requested_at" to 1L)
            row(
                "workspec",
                "id" to newest.toString(),
                "state" to 1,
                "worker_class_name" to "com.example.SyncWorker",
                "input" to dataBlob("b" to 2, "a" to "x", "n" to null, "ids" to arrayOf(1, 2)),
                "output" to dataBlob("done" to true),
                "interval_duration" to 900_000L,
                "last_enqueue_time" to 200L,
                "schedule_requested_at" to 5L,
                "requires_charging" to 1,
                "required_network_type" to 2,
                "backoff_policy" to 1,
                "run_in_foreground" to 1,
                "stop_reason" to 3,
            )
            row("workname", "work_spec_id" to newest.toString(), "name" to "sync-z")
            row("workname", "work_spec_id" to newest.toString(), "name" to "sync-a")
            row("worktag", "work_spec_id" to newest.toString(), "tag" to "tag-b")
            row("worktag", "work_spec_id" to newest.toString(), "tag" to "tag-a")
            row("workprogress", "work_spec_id" to newest.toString(), "progress" to dataBlob("percent" to 40))
        }

        val entries: List<AppInspectWorkEntry> = AppInspectWorkManagerInsights.listWork(context)

        assertEquals(listOf(newest, tied, oldest), entries.map { it.id })
        val entry: AppInspectWorkEntry = entries.first()
        // State code 1 reads as RUNNING; likewise network 2, backoff 1 and stop_reason 3 below map
        // to UNMETERED, LINEAR and TIMEOUT, and run_in_foreground 1 reports as expedited.
        assertEquals("RUNNING", entry.state)
        assertEquals("com.example.SyncWorker", entry.workerClassName)
        assertEquals(listOf("sync-a", "sync-z"), entry.uniqueNames)
        assertEquals(listOf("tag-a", "tag-b"), entry.tags)
        // Input comes back sorted by key, with the null stored as "null" and the Int array as "[1,
        // 2]".
        assertEquals(listOf("a" to "x", "b" to "2", "ids" to "[1, 2]", "n" to "null"), entry.inputData.toList())
        assertEquals(mapOf("done" to "true"), entry.outputData)
        assertEquals(mapOf("percent" to "40"), entry.progressData)
        assertEquals(900_000L, entry.intervalDurationMillis)
        assertTrue(entry.isPeriodic)
        assertTrue(entry.requiresCharging)
        assertEquals("UNMETERED", entry.requiredNetworkType)
        assertEquals("LINEAR", entry.backoffPolicy)
        assertTrue(entry.isExpedited)
        assertEquals("TIMEOUT", entry.stopReason)
        assertEquals(200L, entry.lastEnqueueTimeEpochMillis)
        // A spec with no workname rows gets an empty list, not null.
        assertEquals(emptyList<String>(), entries[1].uniqueNames)
    }

    @Test
    fun listWorkWithoutDatabaseFileIsEmpty() {
        // No file at the database path yields an empty list rather than an exception.
        assertEquals(emptyList<AppInspectWorkEntry>(), AppInspectWorkManagerInsights.listWork(context))
    }

    @Test
    fun listWorkOnOlderSchemaAndUndecodableDataGivesDefaults() {
        val id = UUID.randomUUID()
        // Only four workspec columns exist, and the workname, worktag and workprogress tables are
        // absent, so listWork must cope with missing columns and tables.
        writeDatabase("CREATE TABLE workspec (id TEXT, input BLOB, last_enqueue_time INTEGER, schedule_requested_at INTEGER)") {
            // Three raw bytes are not a serialization stream; the expected empty inputData shows
            // the decode failure is absorbed.
            row("workspec", "id" to id.toString(), "input" to byteArrayOf(1, 2, 3))
        }

        val entry: AppInspectWorkEntry = AppInspectWorkManagerInsights.listWork(context).single()

        assertEquals(id, entry.id)
        assertEquals("UNKNOWN", entry.state)
        assertEquals("", entry.workerClassName)
        assertEquals(emptyList<String>(), entry.uniqueNames + entry.tags)
        assertEquals(emptyMap<String, String>(), entry.inputData + entry.outputData + entry.progressData)
        assertFalse(entry.isPeriodic)
        assertFalse(entry.isExpedited)
        assertEquals("NOT_REQUIRED", entry.requiredNetworkType)
        assertEquals("EXPONENTIAL", entry.backoffPolicy)
        assertNull(entry.stopReason)
        // last_enqueue_time exists but is NULL in this row, giving null rather than zero.
        assertNull(entry.lastEnqueueTimeEpochMillis)
        assertEquals(0, entry.runAttemptCount + entry.periodCount + entry.generation)
    }

    @Test
    fun listWorkWithMalformedIdThrows() {
        writeDatabase("CREATE TABLE workspec (id TEXT, last_enqueue_time INTEGER, schedule_requested_at INTEGER)") {
            // An id that is not a UUID fails the whole listing instead of dropping the row.
            row("workspec", "id" to "not-a-uuid")
        }

        assertThrows(IllegalArgumentException::class.java) {
            AppInspectWorkManagerInsights.listWork(context)
        }
    }
}
