/*
 * Holds a flat, immutable snapshot of one work item, with its id, state, worker class, names,
 * tags, string-keyed data maps, millisecond timings, constraint flags and backoff settings.
 */
package com.data.appinspect.workmanager

import java.util.UUID

/**
 * As a data class it gets value-based equals, hashCode and copy. Callers may leave out the last
 * four fields, which then default to not expedited, no stop reason, and zero for period count and
 * generation.
 */
data class AppInspectWorkEntry(
    val id: UUID,
    val state: String,
    val workerClassName: String,
    val uniqueNames: List<String>,
    val tags: List<String>,
    val inputData: Map<String, String>,
    val outputData: Map<String, String>,
    val progressData: Map<String, String>,
    val runAttemptCount: Int,
    val initialDelayMillis: Long,
    val intervalDurationMillis: Long,
    val flexDurationMillis: Long,
    val lastEnqueueTimeEpochMillis: Long?,
    val scheduleRequestedAtEpochMillis: Long?,
    val requiresCharging: Boolean,
    val requiresDeviceIdle: Boolean,
    val requiresBatteryNotLow: Boolean,
    val requiresStorageNotLow: Boolean,
    val isPeriodic: Boolean,
    val requiredNetworkType: String,
    val backoffPolicy: String,
    val backoffDelayMillis: Long,
    val isExpedited: Boolean = false,
    val stopReason: String? = null,
    val periodCount: Int = 0,
    val generation: Int = 0
)
