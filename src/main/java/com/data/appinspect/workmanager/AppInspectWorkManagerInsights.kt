/*
 * Reads WorkManager's SQLite database without writing to it and turns each workspec row into an
 * AppInspectWorkEntry with readable labels. listWork finds the file through
 * resolveWorkDatabasePath and opens it with openDatabase. It loads names, tags and progress into
 * maps keyed by work id, then walks workspec rows and joins each row with those maps. Blobs go
 * through decodeData, integer codes go through the label functions, and the nullable cursor
 * helpers let missing columns or NULLs fall back to defaults.
 */
package com.data.appinspect.workmanager

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.work.Data
import com.data.appinspect.api.AppInspectModuleDescriptor
import java.io.File
import java.util.UUID

object AppInspectWorkManagerInsights {
    fun listWork(context: Context): List<AppInspectWorkEntry> {
        // Below M the no-backup directory is passed as null, so only the default path is tried; if
        // no candidate file exists, the method returns an empty list without opening anything.
        val databasePath: File = resolveWorkDatabasePath(
            defaultDatabasePath = context.getDatabasePath(WorkDatabaseName),
            noBackupDirectory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.noBackupFilesDir else null,
            sdkInt = Build.VERSION.SDK_INT,
        ) ?: return emptyList()

        // use closes the database once the list is built, even if a query throws. The three side
        // tables are each read in one pass before workspec, so each row costs map lookups rather
        // than extra queries.
        return openDatabase(databasePath).use { database ->
            val namesByWorkId: Map<String, List<String>> = queryStringMap(
                database = database,
                tableName = "workname",
                keyColumn = "work_spec_id",
                valueColumn = "name",
            )
            val tagsByWorkId: Map<String, List<String>> = queryStringMap(
                database = database,
                tableName = "worktag",
                keyColumn = "work_spec_id",
                valueColumn = "tag",
            )
            val progressByWorkId: Map<String, ByteArray?> = queryBlobMap(
                database = database,
                tableName = "workprogress",
                keyColumn = "work_spec_id",
                valueColumn = "progress",
            )

            // Rows come back most recently enqueued first, with ties broken by the later
            // schedule_requested_at.
            database.rawQuery(
                "SELECT * FROM workspec ORDER BY last_enqueue_time DESC, schedule_requested_at DESC",
                null,
            ).use { cursor: Cursor ->
                buildList(cursor.count) {
                    while (cursor.moveToNext()) {
                        // Unlike the side tables, id is mandatory: a missing column or malformed
                        // UUID text throws and aborts the whole listing.
                        val workId: UUID = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow("id")))
                        // Kept in a local because it feeds both intervalDurationMillis and
                        // isPeriodic; 900000 gives a periodic entry, while NULL or 0 gives a
                        // one-time entry.
                        val intervalDurationMs: Long = cursor.getLongOrNull("interval_duration") ?: 0L
                        // Side maps are looked up by the parsed UUID's string form, and names and
                        // tags are sorted for stable output. Boolean columns count as true only
                        // when they hold exactly 1, so NULL or a missing column reads as false.
                        add(
                            AppInspectWorkEntry(
                                id = workId,
                                state = toWorkStateLabel(cursor.getIntOrNull("state")),
                                workerClassName = cursor.getStringOrNull("worker_class_name").orEmpty(),
                                uniqueNames = namesByWorkId[workId.toString()].orEmpty().sorted(),
                                tags = tagsByWorkId[workId.toString()].orEmpty().sorted(),
                                inputData = decodeData(cursor.getBlobOrNull("input")),
                                outputData = decodeData(cursor.getBlobOrNull("output")),
                                progressData = decodeData(progressByWorkId[workId.toString()]),
                                runAttemptCount = cursor.getIntOrNull("run_attempt_count") ?: 0,
                                initialDelayMillis = cursor.getLongOrNull("initial_delay") ?: 0L,
                                intervalDurationMillis = intervalDurationMs,
                                flexDurationMillis = cursor.getLongOrNull("flex_duration") ?: 0L,
                                lastEnqueueTimeEpochMillis = cursor.getLongOrNull("last_enqueue_time"),
                                scheduleRequestedAtEpochMillis = cursor.getLongOrNull("schedule_requested_at"),
                                requiresCharging = (cursor.getIntOrNull("requires_charging") ?: 0) == 1,
                                requiresDeviceIdle = (cursor.getIntOrNull("requires_device_idle") ?: 0) == 1,
                                requiresBatteryNotLow = (cursor.getIntOrNull("requires_battery_not_low") ?: 0) == 1,
                                requiresStorageNotLow = (cursor.getIntOrNull("requires_storage_not_low") ?: 0) == 1,
                                isPeriodic = intervalDurationMs > 0L,
                                requiredNetworkType = toNetworkTypeLabel(cursor.getIntOrNull("required_network_type")),
                                backoffPolicy = toBackoffPolicyLabel(cursor.getIntOrNull("backoff_policy")),
                                backoffDelayMillis = cursor.getLongOrNull("backoff_delay_duration") ?: 0L,
                                isExpedited = (cursor.getIntOrNull("run_in_foreground") ?: 0) == 1,
                                stopReason = toStopReasonLabelOrNull(cursor.getIntOrNull("stop_reason")),
                                periodCount = cursor.getIntOrNull("period_count") ?: 0,
                                generation = cursor.getIntOrNull("generation") ?: 0,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Groups the value column by key in one pass, so a work id with several rows gets every value
     * in row order. Any failure, such as a missing table, yields an empty map, and entries are
     * then listed without names or tags. The table and column names are spliced into the SQL text,
     * so only fixed literals are passed in.
     */
    private fun queryStringMap(
        database: SQLiteDatabase,
        tableName: String,
        keyColumn: String,
        valueColumn: String,
    ): Map<String, List<String>> =
        runCatching {
            database.rawQuery(
                "SELECT $keyColumn, $valueColumn FROM $tableName",
                null,
            ).use { cursor: Cursor ->
                buildMap<String, MutableList<String>> {
                    while (cursor.moveToNext()) {
                        val key = cursor.getString(0)
                        val value: String = cursor.getString(1)
                        getOrPut(key) {
                            mutableListOf()
                        }.add(value)
                    }
                }
            }
        }.getOrElse {
            emptyMap()
        }

    /**
     * Keeps one blob per key; if a key repeats, put overwrites it and the last row read wins. Any
     * failure yields an empty map, and progress then decodes as empty.
     */
    private fun queryBlobMap(
        database: SQLiteDatabase,
        tableName: String,
        keyColumn: String,
        valueColumn: String,
    ): Map<String, ByteArray?> =
        runCatching {
            database.rawQuery(
                "SELECT $keyColumn, $valueColumn FROM $tableName",
                null,
            ).use { cursor: Cursor ->
                buildMap<String, ByteArray?> {
                    while (cursor.moveToNext()) {
                        put(cursor.getString(0), cursor.getBlob(1))
                    }
                }
            }
        }.getOrElse {
            emptyMap()
        }
}

/**
 * File name shared by both candidate locations checked in resolveWorkDatabasePath.
 */
internal const val WorkDatabaseName: String = "androidx.work.workdb"

/**
 * Fixed id and description under which this module is described to the app-inspect API.
 */
val WorkManagerModuleDescriptor: AppInspectModuleDescriptor =
    AppInspectModuleDescriptor(
        id = "appinspect-workmanager",
        description = "Read-only WorkManager inspection with work specs, tags, names, progress, and schedule metadata.",
    )

/**
 * Tries the no-backup copy first, then the default path, and returns the first file that exists or
 * null. For example, with sdkInt 23 and both files present, the no-backup file wins; with sdkInt
 * 22, only the default path is checked. Taking sdkInt as a parameter lets callers choose the
 * version rule instead of reading Build.
 */
fun resolveWorkDatabasePath(
    defaultDatabasePath: File,
    noBackupDirectory: File?,
    sdkInt: Int,
): File? {
    val candidatePaths: MutableList<File> = mutableListOf<File>()
    if (sdkInt >= Build.VERSION_CODES.M && noBackupDirectory != null) {
        candidatePaths += File(noBackupDirectory, WorkDatabaseName)
    }
    candidatePaths += defaultDatabasePath
    return candidatePaths.firstOrNull { candidate: File -> candidate.exists() }
}

/**
 * Opening read-only means inspection never writes to the app's database, and
 * NO_LOCALIZED_COLLATORS skips localized collation setup. An open failure is not caught here and
 * propagates out of listWork.
 */
internal fun openDatabase(databaseFile: File): SQLiteDatabase =
    SQLiteDatabase.openDatabase(
        databaseFile.absolutePath,
        null,
        SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
    )

/**
 * Null or undecodable bytes give an empty map. Values are stringified (a null value becomes
 * "null", an array lists its elements) and keys are sorted.
 */
internal fun decodeData(bytes: ByteArray?): Map<String, String> {
    if (bytes == null) {
        return emptyMap<String, String>()
    }
    return runCatching {
        // Malformed bytes make fromByteArray throw, and runCatching turns that into the empty map.
        Data.fromByteArray(bytes)
            .keyValueMap
            .mapValues { (_, value): Map.Entry<String, Any?> ->
                if (value is Array<*>) value.contentToString() else value.toString()
            }
            .toSortedMap()
    }.getOrElse {
        emptyMap()
    }
}

/**
 * getColumnIndex returns -1 for an absent column, so this helper and the three below return null
 * both for SQL NULL and for columns a given schema lacks, and callers then supply defaults.
 */
internal fun Cursor.getStringOrNull(columnName: String): String? {
    val index: Int = getColumnIndex(columnName)
    return if (index == -1 || isNull(index)) {
        null
    } else {
        getString(index)
    }
}

internal fun Cursor.getIntOrNull(columnName: String): Int? {
    val index: Int = getColumnIndex(columnName)
    return if (index == -1 || isNull(index)) {
        null
    } else {
        getInt(index)
    }
}

internal fun Cursor.getLongOrNull(columnName: String): Long? {
    val index: Int = getColumnIndex(columnName)
    return if (index == -1 || isNull(index)) {
        null
    } else {
        getLong(index)
    }
}

internal fun Cursor.getBlobOrNull(columnName: String): ByteArray? {
    val index: Int = getColumnIndex(columnName)
    return if (index == -1 || isNull(index)) {
        null
    } else {
        getBlob(index)
    }
}

/**
 * Codes 0 to 5 map in order; null or any other value becomes UNKNOWN.
 */
internal fun toWorkStateLabel(value: Int?): String =
    when (value) {
        0 -> "ENQUEUED"
        1 -> "RUNNING"
        2 -> "SUCCEEDED"
        3 -> "FAILED"
        4 -> "BLOCKED"
        5 -> "CANCELLED"
        else -> "UNKNOWN"
    }

/**
 * Null, 0 and any unlisted code all fall through to NOT_REQUIRED.
 */
internal fun toNetworkTypeLabel(value: Int?): String =
    when (value) {
        1 -> "CONNECTED"
        2 -> "UNMETERED"
        3 -> "NOT_ROAMING"
        4 -> "METERED"
        5 -> "TEMPORARILY_UNMETERED"
        else -> "NOT_REQUIRED"
    }

/**
 * Only 1 is LINEAR; null, 0 and every other code read as EXPONENTIAL.
 */
internal fun toBackoffPolicyLabel(value: Int?): String =
    when (value) {
        1 -> "LINEAR"
        else -> "EXPONENTIAL"
    }

/**
 * Null and -256 both give null, so the entry shows no stop reason. Unlisted codes keep their
 * number, for example 42 becomes "STOP_REASON_42".
 */
fun toStopReasonLabelOrNull(value: Int?): String? =
    when (value) {
        null, -256 -> null
        -512 -> "UNKNOWN"
        1 -> "CANCELLED_BY_APP"
        2 -> "PREEMPT"
        3 -> "TIMEOUT"
        4 -> "DEVICE_STATE"
        5 -> "CONSTRAINT_BATTERY_NOT_LOW"
        6 -> "CONSTRAINT_CHARGING"
        7 -> "CONSTRAINT_CONNECTIVITY"
        8 -> "CONSTRAINT_DEVICE_IDLE"
        9 -> "CONSTRAINT_STORAGE_NOT_LOW"
        10 -> "QUOTA"
        11 -> "BACKGROUND_RESTRICTION"
        12 -> "APP_STANDBY"
        13 -> "USER"
        14 -> "SYSTEM_PROCESSING"
        15 -> "ESTIMATED_APP_LAUNCH_TIME_CHANGED"
        else -> "STOP_REASON_$value"
    }
