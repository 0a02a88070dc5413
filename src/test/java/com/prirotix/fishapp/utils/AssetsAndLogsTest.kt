/*
 * Checks two asset copiers and two loggers in the same Robolectric environment. One copier writes
 * into a fish folder on the simulated device storage and keeps an existing copy unless told to
 * overwrite. The other writes into the app's files dir and overwrites every time. The loggers are
 * checked through ShadowLog: the app logger's formatting, the core logger's debug switch, and the
 * intent dump format.
 */
package com.prirotix.fishapp.utils

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.prirotix.fishapp.Launcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import com.pridavo.lormerex.core.util.AssetFileTool as FishFolderAssets
import com.pridavo.lormerex.core.util.Logger as CoreLogger
import com.prirotix.fishapp.tool.AssetFileTool as FilesDirAssets

@RunWith(RobolectricTestRunner::class)
class AssetsAndLogsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun assetsAreCopiedToTheFishFolderOrTheFilesDir() {
        // Sets up the device directory that holds sdcard/fish, where the first copier writes.
        Launcher.device()
        val jar = app.assets.open("fish.jar").readBytes()
        val copy = FishFolderAssets.getFileFromAssets(app, "fish.jar", false)
        assertEquals(File(Launcher.deviceDir, "sdcard/fish/fish.jar").canonicalPath, copy.canonicalPath)
        // With overwrite false, the edited copy is left as it is, so the change reads back.
        copy.writeText("changed")
        assertEquals("changed", FishFolderAssets.getFileFromAssets(app, "fish.jar", false).readText())
        // With overwrite true, the file is copied from assets again and matches fish.jar byte for
        // byte.
        assertArrayEquals(jar, FishFolderAssets.getFileFromAssets(app, "fish.jar", true).readBytes())
        // An empty name is rejected before any file is touched.
        assertThrows(IllegalArgumentException::class.java) { FishFolderAssets.getFileFromAssets(app, "", false) }
        assertThrows(IOException::class.java) { FishFolderAssets.getFileFromAssets(app, "missing.bin", true) }
        // A failed copy of a missing asset leaves no empty file behind.
        assertFalse(File(copy.parentFile, "missing.bin").exists())

        val private = FilesDirAssets.getFileFromAssets(app, "fish.jar")
        assertEquals(File(app.filesDir, "fish.jar"), private)
        private.writeText("changed")
        // The files-dir copier has no overwrite flag and always copies again, so the edit is lost.
        assertArrayEquals(jar, FilesDirAssets.getFileFromAssets(app, "fish.jar").readBytes())
        // A null name throws IllegalArgumentException; a missing asset throws IOException and
        // leaves no file.
        assertThrows(IllegalArgumentException::class.java) { FilesDirAssets.getFileFromAssets(app, null) }
        assertThrows(IOException::class.java) { FilesDirAssets.getFileFromAssets(app, "missing.bin") }
        assertFalse(File(app.filesDir, "missing.bin").exists())
    }

    @Test
    fun loggersWriteTaggedLinesAndDumpIntents() {
        // With arguments the message goes through format, so %% becomes % and prints "50% done".
        Logger("AppTag").i("%d%% done", 50)
        // Without arguments the text is logged as it stands, so a lone % does not break
        // formatting.
        Logger("AppTag").w("100% plain")
        val core = CoreLogger("CoreTag")
        core.d("shown")
        // After setDebug(false) even error lines are dropped, so only the debug line from before
        // is logged.
        core.setDebug(false)
        core.e("hidden")
        assertEquals(listOf("50% done", "100% plain"), ShadowLog.getLogsForTag("AppTag").map { it.msg })
        assertEquals(listOf(Log.DEBUG to "shown"), ShadowLog.getLogsForTag("CoreTag").map { it.type to it.msg })

        // A null intent is printed as the text null.
        assertEquals("null", Logger.intentToString(null))
        val intent = Intent("act", Uri.parse("content://x/1")).addCategory("cat").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("n", intArrayOf(1, 2)).putExtra("b", Bundle().apply { putString("k", "v") }).putExtra("u", Uri.parse("u:1"))
        val dump = Logger.intentToString(intent)
        // The header carries the identity hash and every field; flags are printed in decimal, so
        // FLAG_ACTIVITY_NEW_TASK shows as 268435456.
        assertTrue(dump.startsWith("Intent@" + Integer.toHexString(intent.hashCode()) + "{ action=act data=content://x/1 type=null categories={cat} flags=268435456 extras={"))
        // Each extra goes on its own line with four spaces of indent; arrays print their elements,
        // and nested bundles are dumped recursively.
        assertTrue(dump.contains("\n    n=[1, 2]"))
        assertTrue(dump.contains("\n    b=Bundle {\n    k=v\n}"))
        // A Uri extra falls back to its class name and hash code, matched by pattern, since the
        // Uri class and hash vary.
        assertTrue(dump.contains(Regex("\n    u=\\w+Uri@[0-9a-f]+")))
        // An intent without extras prints extras=null and closes with a space and a brace.
        assertTrue(Logger.intentToString(Intent()).endsWith("flags=0 extras=null }"))
    }
}
