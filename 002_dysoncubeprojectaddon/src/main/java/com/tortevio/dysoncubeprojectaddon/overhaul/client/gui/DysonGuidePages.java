/*
 * Holds two guide constants, a page count and a key prefix, in a non-instantiable class.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

/**
 * 代码只保留章节数量，标题和正文全部由语言文件提供。
 */
public final class DysonGuidePages {
    
    public static final int PAGE_COUNT = 18;

    public static final String PAGE_PREFIX = "guide.dysoncubeproject.page.";

    private DysonGuidePages() {
    }
}
