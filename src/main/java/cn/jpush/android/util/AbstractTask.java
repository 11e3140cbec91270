package cn.jpush.android.util;

/**
 * 后台任务基类, threadName 同时用作日志 tag
 */
public abstract class AbstractTask implements Runnable {
    protected String threadName;
}
