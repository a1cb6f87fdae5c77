/*
 * Base type with shared static values: a wait time of 20 seconds in milliseconds and a retry count
 * of 3.
 */
package cn.evralin.qianbaikuai.network.dao;

public abstract class Dao {
    protected static int waitTime = 1000 * 20;
    protected static int retryCount = 3;
}
