package com.pridavo.lormerex.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies bundled assets into a "fish" folder under external storage and reuses existing copies.
 */
public class AssetFileTool {
    /**
     * 将assets中的文件复制到外部存储
     *
     * @param context Context
     * @param assetFileName 文件名
     * @param force 目标文件已存在时是否重新复制
     * @return 复制后的文件
     * @throws IOException 复制过程中的异常
     */
    public static File getFileFromAssets(Context context, String assetFileName, Boolean force) throws IOException {
        // 参数校验
        if (assetFileName == null || assetFileName.isEmpty()) {
            throw new IllegalArgumentException("Asset file name cannot be empty");
        }

        // 创建目标目录
        File externalDir = new File(Environment.getExternalStorageDirectory(), "/fish/");
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        // 创建目标文件
        File outFile = new File(externalDir, assetFileName);
        // force must not be null, because it is unboxed here.
        if (!force && outFile.exists()) {
            return outFile;
        }

        // 使用try-with-resources关闭流
        try (InputStream in = context.getAssets().open(assetFileName);
             FileOutputStream out = new FileOutputStream(outFile)) {
            final byte[] buffer = new byte[1024];
            int read;
            // Stops at end of stream (-1), and also on a zero-length read.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // 捕获异常后清理可能已创建的文件
            if (outFile.exists()) {
                outFile.delete();
            }
            throw e; // 重新抛出异常
        }

        return outFile;
    }
}
