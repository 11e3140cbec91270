package cn.jpush.android.local;

import android.content.Context;

public class JPushConstants {
    // 应用上下文, 由 JCommonService 启动时设置
    public static Context mApplicationContext;
}
