/*
 * Serializable envelope holding a success flag, an optional result message and code, an optional
 * extra-info map and a required FishReleaseInfo payload.
 */
package org.lormerex.lormerex.core.model.github

import kotlinx.serialization.Serializable

@Serializable
data class FishReleaseResponse(
    val success: Boolean,
    val resultMessage: String?,
    val resultCode: String?,
    val data: FishReleaseInfo,
    val extInfo: Map<String, String?>?
)
