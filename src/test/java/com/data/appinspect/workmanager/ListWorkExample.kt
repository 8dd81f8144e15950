package com.data.appinspect.workmanager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The README's example, left out of the default test run: copies the database named by
 * -Dworkdb to where WorkManager keeps it, then prints the module descriptor and each listed entry.
 * Run with `mvn test -Dtest=ListWorkExample -Dworkdb=path/to/androidx.work.workdb`.
 */
@RunWith(RobolectricTestRunner::class)
class ListWorkExample {
    @Test
    fun printWork() {
        val context = RuntimeEnvironment.getApplication()
        val source = File(requireNotNull(System.getProperty("workdb")) { "set -Dworkdb=path/to/androidx.work.workdb" })
        source.copyTo(File(context.noBackupFilesDir, WorkDatabaseName), overwrite = true)
        println(WorkManagerModuleDescriptor)
        AppInspectWorkManagerInsights.listWork(context).forEach(::println)
    }
}
