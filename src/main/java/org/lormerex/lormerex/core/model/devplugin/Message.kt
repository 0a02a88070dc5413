/*
 * Serializable envelope carrying a type string and a generic payload.
 */
package org.lormerex.lormerex.core.model.devplugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Message<T>(
    val type: String,
    val data: T,
    val md5: String = "",
    @SerialName("message_id")
    val messageId: String = ""
)
