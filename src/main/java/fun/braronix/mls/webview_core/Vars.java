/*
 * Holds a shared list of domain names grouped by kind. Arrays.asList makes the list fixed-size, so
 * adding or removing an entry throws UnsupportedOperationException.
 */
package fun.braronix.mls.webview_core;

import java.util.Arrays;
import java.util.List;

/**
 * 静态变量类，集中管理硬编码逻辑与配置
 */
public class Vars {

    public static final List<String> BROWSER_DOMAINS = Arrays.asList(
            // 电商平台
            "taobao.com",
            "tmall.com",
            "jd.com",

            // 社交媒体
            "weibo.com",
            "zhihu.com",

            // 搜索引擎
            "baidu.com",
            "google.com",
            "bing.com",

            // 文档 OA 相关
            "docs.qq.com"
    );
}
