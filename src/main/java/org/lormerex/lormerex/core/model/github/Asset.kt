/*
 * Serializable record of a downloadable asset's name and download URL.
 */
package org.lormerex.lormerex.core.model.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    @SerialName("browser_download_url")
    val browserDownloadUrl: String,
    val name: String
)
