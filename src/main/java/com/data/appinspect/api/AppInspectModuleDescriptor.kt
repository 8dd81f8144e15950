package com.data.appinspect.api

/**
 * What an inspector host reads of a module: its id and a one-line description.
 */
data class AppInspectModuleDescriptor(
    val id: String,
    val description: String
)
