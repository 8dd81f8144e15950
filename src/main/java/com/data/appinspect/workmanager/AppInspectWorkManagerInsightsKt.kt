@file:JvmName("AppInspectWorkManagerInsightsKt")

package com.data.appinspect.workmanager

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.work.Data
import com.data.appinspect.api.AppInspectModuleDescriptor
import java.io.File

internal const val WorkDatabaseName: String = "androidx.work.workdb"

val WorkManagerModuleDescriptor: AppInspectModuleDescriptor =
    AppInspectModuleDescriptor(
        id = "appinspect-workmanager",
        description = "Read-only WorkManager inspection with work specs, tags, names, progress, and schedule metadata.",
    )

/**
 * On API 23 and later the no-backup location is checked first, then the default databases path.
 * Below 23 only the default path is checked. Returns null when neither file exists.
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
 * Opened read-only so inspection never writes. Skipping localized collators avoids the locale
 * setup, which needs the android_metadata table.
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
 * Returns null both for an absent column and for SQL NULL, so callers can treat both as the same
 * default.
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
 * Null, 0 and any unmapped value read as NOT_REQUIRED.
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
 * Any value other than 1, including null, reads as EXPONENTIAL.
 */
internal fun toBackoffPolicyLabel(value: Int?): String =
    when (value) {
        1 -> "LINEAR"
        else -> "EXPONENTIAL"
    }

/**
 * Null and -256 mean no stop reason recorded. Unmapped codes keep their number, e.g. 20 becomes
 * "STOP_REASON_20".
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
