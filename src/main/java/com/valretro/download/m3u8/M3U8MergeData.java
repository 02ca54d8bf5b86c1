/*
 * Groups a Plan with a playlist file and a list of subtitle files in one serializable object.
 */
package com.valretro.download.m3u8;

import com.valretro.download.core.Plan;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 用于执行合并命令时使用的数据
 */
public class M3U8MergeData implements Serializable {
    public Plan plan;
    public File m3u8File;
    public List<File> subtitleFileList;
}
