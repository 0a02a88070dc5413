/*
 * Decodes the network models with the shared json instance to pin down which fields are required,
 * which may be null, how snake_case keys map to properties and which fields have defaults. The
 * fish release response wraps its info in a data field that must be present. The release-list
 * models take snake_case keys, and Message fills its optional fields with defaults.
 */
package org.lormerex.lormerex.core.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.lormerex.lormerex.core.model.devplugin.Message
import org.lormerex.lormerex.core.model.github.Asset
import org.lormerex.lormerex.core.model.github.FishReleaseInfo
import org.lormerex.lormerex.core.model.github.FishReleaseResponse
import org.lormerex.lormerex.core.model.github.GithubReleaseInfo
import org.lormerex.lormerex.core.network.json

class ModelsTest {

    @Test
    fun releaseResponseNeedsItsDataAndRequiredFlags() {
        // Includes an unknown key, which the shared json must ignore, and null for updateUrl and
        // forceUpdate, which must be accepted.
        val info = """{"needUpdate":true,"updateUrl":null,"forceUpdate":null,"apkName":"a.apk","versionCode":2,
            "versionName":"1.1","size":"1 MB","description":"d","currentVersionValid":true,"unknown":1}"""
        val response = json.decodeFromString(FishReleaseResponse.serializer(),
            """{"success":true,"resultMessage":null,"resultCode":"0","data":$info,"extInfo":{"k":null}}""")
        assertEquals("a.apk", response.data.apkName)
        assertNull(response.data.updateUrl)
        // A null data field is a decoding error, not a response with no data.
        assertThrows(SerializationException::class.java) {
            json.decodeFromString(FishReleaseResponse.serializer(), """{"success":true,"resultMessage":null,"resultCode":"0","data":null,"extInfo":null}""")
        }
        // Dropping needUpdate makes the info fail to decode, so that key is required.
        assertThrows(SerializationException::class.java) {
            json.decodeFromString(FishReleaseInfo.serializer(), info.replace("\"needUpdate\":true,", ""))
        }
    }

    @Test
    fun githubModelsMapSnakeCaseKeysAndMessageHasDefaults() {
        // The snake_case keys such as created_at and target_commitish decode into camelCase
        // properties.
        val release = json.decodeFromString(GithubReleaseInfo.serializer(), """{"assets":[{"browser_download_url":"u","name":"n"}],
            "body":"b","created_at":"2024-01-01","name":"v1","prerelease":false,"target_commitish":"main"}""")
        assertEquals(listOf(Asset("u", "n")), release.assets)
        assertEquals("2024-01-01 main", release.createdAt + " " + release.targetCommitish)
        // An asset without browser_download_url fails to decode, so the download URL is required.
        assertThrows(SerializationException::class.java) { json.decodeFromString(Asset.serializer(), """{"name":"n"}""") }
        val message = json.decodeFromString(Message.serializer(String.serializer()), """{"type":"t","data":"x"}""")
        // Without message_id and the other optional keys, the missing fields default to empty
        // strings.
        assertEquals(Message("t", "x", "", ""), message)
        // message_id maps to messageId when it is present.
        assertEquals("m1", json.decodeFromString(Message.serializer(String.serializer()), """{"type":"t","data":"x","message_id":"m1"}""").messageId)
    }
}
