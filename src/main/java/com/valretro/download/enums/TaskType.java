package com.valretro.download.enums;

/**
 * 任务类别
 */
public enum TaskType {
    /**
     * Values that name how a download task came to exist; only the enum constants are shown here.
     */
    Automatic, //自动创建
    FLV_Live, //HTTP-FLV直播
    TS_Live, //HTTP-TS直播
}
