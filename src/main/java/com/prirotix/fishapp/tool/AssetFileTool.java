package com.prirotix.fishapp.tool;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a bundled asset into the app's files directory under the same name, overwriting any
 * earlier copy.
 */
public class AssetFileTool {
    public static File getFileFromAssets(Context context, String assetFileName) throws IOException {
        if (assetFileName == null || assetFileName.isEmpty()) {
            throw new IllegalArgumentException("Asset file name cannot be empty");
        }
        
        // 在应用私有目录创建文件
        File dstFile = new File(context.getFilesDir(), assetFileName);
        
        IOException caughtException = null;
        // Streams close before the check below, so a partly written file is deleted only after its
        // output stream has closed.
        try (InputStream inputStream = context.getAssets().open(assetFileName);
             FileOutputStream outputStream = new FileOutputStream(dstFile)) {
            
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            caughtException = e;
        }
        
        // 如果复制失败，删除可能存在的不完整文件并抛出异常
        if (caughtException != null) {
            // On failure the partial file is removed, so no truncated copy is left behind.
            if (dstFile.exists()) {
                dstFile.delete();
            }
            throw caughtException;
        }
        
        return dstFile;
    }
}
