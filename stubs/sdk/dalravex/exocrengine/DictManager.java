package dalravex.exocrengine;

import android.content.Context;

/**
 * Stand-in for the ID-card OCR SDK's recognition dictionary loader (not served here). There is no
 * dictionary to load: it only keeps whether the dictionary is open (InitDict opens it, FinishDict
 * closes it) so a test can check the pairing with isDictLoaded().
 */
public class DictManager {
    private static boolean loaded;

    public static synchronized void InitDict(Context context) {
        loaded = true;
    }

    public static synchronized void FinishDict() {
        loaded = false;
    }

    public static synchronized boolean isDictLoaded() {
        return loaded;
    }
}
