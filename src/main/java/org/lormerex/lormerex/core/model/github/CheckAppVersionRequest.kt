/*
 * Serializable request carrying the current app version code and source.
 */
package org.lormerex.lormerex.core.model.github

import kotlinx.serialization.Serializable

@Serializable
data class CheckAppVersionRequest(
    val currentAppVersionCode: Int,
    val appSource: String
)
