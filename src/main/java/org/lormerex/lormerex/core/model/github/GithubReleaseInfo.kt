/*
 * Serializable release record whose JSON keys created_at and target_commitish map onto camelCase
 * properties through SerialName, and whose other keys match the property names.
 */
package org.lormerex.lormerex.core.model.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GithubReleaseInfo(
    val assets: List<Asset>,
    val body: String,
    @SerialName("created_at")
    val createdAt: String,
    val name: String,
    val prerelease: Boolean,
    @SerialName("target_commitish")
    val targetCommitish: String,
)
