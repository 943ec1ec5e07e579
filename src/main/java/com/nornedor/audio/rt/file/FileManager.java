package com.nornedor.audio.rt.file;

import java.io.File;

public class FileManager {

    /**
     * The folder name under base, created with its parents when missing.
     */
    public static File getResourceDir(String base, String name) {
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }
}
