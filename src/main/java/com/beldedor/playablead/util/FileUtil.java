package com.beldedor.playablead.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until the end of the stream, which read() reports with -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            // The bytes are decoded only at the end, so a multi-byte character split across reads
            // stays whole.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(String path) {
        try {
            // readStream closes the file stream.
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text to the file, creating its folders; a failure is thrown unchecked. */
    public static void writeFile(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // mkdirs is not checked here; if it fails, opening the file throws and the error comes out
        // unchecked.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // An existing file is truncated and replaced.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
