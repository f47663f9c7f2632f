// Stand-in for the ad tool library's unzip helper: the library can't be had here. A real unzip;
// it returns 3 when every entry is written, -1 otherwise.
package com.beldedor.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {

    public static int unzip(String zipPath, String destDir) {
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = in.getNextEntry()) != null; entries++) {
                File out = new File(destDir, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        o.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return entries > 0 ? 3 : -1;
    }
}
