package com.beldedor.playablead.util;

import android.content.Context;
import android.util.Base64;

import com.beldedor.ads.tool.utils.FileReadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resource files: a downloaded archive is either a zip or the zip encoded as Base64 text (the ad
 * protocol's encoding).
 */
public final class ResourceFileUtil {

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(Context context, String path) {
        FileReadUtil.delFolder(path);
    }

    /** True when the file does not start with the zip signature "PK\3\4". */
    public static boolean isEncrypted(String path) {
        byte[] head = new byte[4];
        int n = 0;
        try {
            InputStream in = new FileInputStream(path);
            try {
                n = in.read(head);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        return n < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4;
    }

    /** Decodes the Base64 archive at srcPath back into the zip at destPath. */
    public static void decrypt(String srcPath, String destPath) {
        try {
            // The whole file is held in memory twice, as text and as decoded bytes.
            byte[] zip = Base64.decode(FileUtil.readStream(new FileInputStream(srcPath)), Base64.DEFAULT);
            OutputStream out = new FileOutputStream(destPath);
            try {
                out.write(zip);
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            new File(destPath).delete();
        }
    }
}
