package com.kankan.face;

import java.io.File;

/**
 * Stand-in for the face-counting library (a device part, not served here). It does not look for
 * faces: GetFaceCount returns 0 when the file at the path is missing or empty, and otherwise the
 * count a run or test has set in faceCount (default 1, one face). The last path asked about is
 * kept in lastPath.
 */
public class face {
    /** The count returned for any readable image. */
    public static volatile int faceCount = 1;
    /** The path of the last call. */
    public static volatile String lastPath;

    public static int GetFaceCount(String bmpPath) {
        lastPath = bmpPath;
        if (bmpPath == null) {
            return 0;
        }
        File file = new File(bmpPath);
        if (!file.isFile() || file.length() == 0) {
            return 0;
        }
        return faceCount;
    }
}
