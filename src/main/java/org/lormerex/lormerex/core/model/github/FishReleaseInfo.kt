package org.lormerex.lormerex.core.model.github

import kotlinx.serialization.Serializable

/**
 * Serializable update-check result; needUpdate and currentVersionValid must be non-null, while
 * every other field may hold null.
 */
@Serializable
data class FishReleaseInfo(
    val needUpdate: Boolean,
    val updateUrl: String?,

    val forceUpdate: Boolean?,
    val apkName: String?,
    val versionCode: Int?,
    val versionName: String?,
    val size: String?,
    val description: String?,
    val currentVersionValid: Boolean
)
