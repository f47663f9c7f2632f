// Stand-in for the ad tool library's file helper: the library can't be had here. delFolder deletes
// a folder with everything in it (or a file).
package com.beldedor.ads.tool.utils;

import java.io.File;

public class FileReadUtil {

    public static boolean delFolder(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return f.delete();
    }
}
