/*
 * File utilities: createFile makes sure a directory path exists and returns it, and
 * getAssetsFileContent reads a whole asset, through the process Application, into a UTF-8 string.
 */
package com.cylanex.sdk.core.util;

import com.cylanex.sdk.core.provider.ApplicationWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public class FileHelper {

    /**
     * 创建目录 parent/name
     */
    public static File createFile(File parent, String name) {
        File file = new File(parent, name);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories; an existing path is returned
            // untouched.
            file.mkdirs();
        }
        return file;
    }

    /**
     * 读取应用 assets 中的文本文件, 不存在时返回 null
     */
    public static String getAssetsFileContent(String fileName) {
        InputStream in = null;
        try {
            in = ApplicationWrapper.context().getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4 KB chunks until read returns -1, so the whole asset ends up in memory.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Bytes are decoded only after the full read, so multi-byte UTF-8 characters split
            // across chunks stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset or read error gives null; the stream is still closed in finally.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
