/*
 * Holds the single WatermarkManager, created when this class is first used.
 */
package com.garsadex.sec.watermark;

/**
 * 延迟初始化的单例持有类
 */
final class WatermarkManagerHolder {
    static final WatermarkManager instance = new WatermarkManager();
}
