package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush client's alias/tag result callback (not served here). JPushInterface
 * answers it on the main thread with code 0.
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
