/*
 * Holds one shared lenient `Json` configuration for decoding network payloads.
 */
package org.lormerex.lormerex.core.network

import kotlinx.serialization.json.Json

val json = Json {
    ignoreUnknownKeys = true //忽略json未知的key
    prettyPrint = true
    coerceInputValues = true//自动转换 非法值 比如null
}
