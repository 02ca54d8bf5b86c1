/*
 * An ActiveAndroid table, t_plan, with one row per download task holding the source URL, JSON
 * headers, type code, status, progress and destination URIs. Static helpers create a row from
 * DownloadInfo and update single columns by id through AppInitializer. Instance methods pack and
 * unpack typed resolution info in the extral column as a JSON envelope of a type tag plus data.
 */
package com.valretro.download.core;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSONObject;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.enums.TaskType;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.yt.YtResolutionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.AppInitializer;
import app.download.DownloadHelper;

@Table(name = "t_plan")
public final class Plan extends Model {

    /**
     * Stored in the type column. addPlan assigns only Common, M3U8, Parallel, Flv_Live and
     * Ts_Live; the other codes arrive through changeType.
     */
    public static final int Type_Common = 1;
    public static final int Type_M3U8 = 2;
    public static final int Type_M3U8_Live = 3;
    public static final int Type_Parallel = 4;
    public static final int Type_Mpd = 5;
    public static final int Type_Mpd_Live = 6;
    public static final int Type_Flv_Live = 7;
    public static final int Type_Ts_Live = 8;
    public static final int Type_Yt = 9;

    /**
     * Stored as-is in the status column; getFinishTaskList matches Status_Finish.
     */
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Merging = "Merging";
    public static final String Status_Finish = "Finish";
    public static final String Status_Failed = "Failed";
    public static final String Status_Resolution = "Resolution";// 解析视频信息
    /**
     * Tags in the extral envelope's type field; each getter returns null unless its own tag
     * matches.
     */
    public static final String Extral_Type_M3U8_ResolutionInfo = "Extral_Type_M3U8_ResolutionInfo";
    public static final String Extral_Type_MPD_ResolutionInfo = "Extral_Type_MPD_ResolutionInfo";
    public static final String Extral_Type_Yt_ResolutionInfo = "Extral_Type_Yt_ResolutionInfo";

    /**
     * addPlan sets it to a random UUID with hyphens removed, 32 hex characters.
     */
    @Column(name = "uuid")
    public String uuid;
    /**
     * 链接类型
     * - 普通文件下载链接
     * - HLS直播
     * - M3U8文件
     * - MPD 直播
     * - MPD 点播
     */
    @Column(name = "url")
    public String url;

    /**
     * 请求头
     * json formart key-value
     */
    @Column(name = "headers")
    public String headers;
    /**
     * 任务类型，
     * http下载一般为 Type_Common
     * m3u8视频下载一般为 Type_M3U8
     */
    @Column(name = "type")
    public int type;

    @Column(name = "fileName")
    public String fileName;// 下载的文件名称
    /**
     * Set by updateTarget from the document's length.
     */
    @Column(name = "fileSize")
    public long fileSize;
    /**
     * Holds one of the Status_ strings.
     */
    @Column(name = "status")
    public String status;

    /**
     * 任务下载速度
     */
    @Column(name = "speed")
    public long speed;
    /**
     * Reset to 0 by addPlan and by changeType.
     */
    @Column(name = "progress")
    public int progress;
    @Column(name = "progressText")
    public String progressText;
    /**
     * Either a JSON envelope with type and data keys written by a setter, or whatever
     * DownloadInfo.extral held when the row was created.
     */
    @Column(name = "extral")
    public String extral;
    @Column(name = "locationUri")
    public String locationUri;// 下载转存目录
    @Column(name = "targetUri")
    public String targetUri;// 下载文件
    @Column(name = "remark")
    public String remark;

    /**
     * 1 自动结束，0 不结束, 手动结束
     */
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;
    /**
     * Written by M3U8LiveTask when it sees an encrypted playlist, before it checks whether the
     * method is supported.
     */
    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    /**
     * The data value is stored as a JSON string nested inside the envelope, not as a nested
     * object.
     */
    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo info) {
        JSONObject json = new JSONObject();
        json.put("type", Plan.Extral_Type_M3U8_ResolutionInfo);
        json.put("data", com.alibaba.fastjson.JSON.toJSONString(info));
        this.extral = json.toJSONString();
    }

    public void setExtralMPDResolutionInfo(MPDResolutionInfo info) {
        JSONObject json = new JSONObject();
        json.put("type", Plan.Extral_Type_MPD_ResolutionInfo);
        json.put("data", com.alibaba.fastjson.JSON.toJSONString(info));
        this.extral = json.toJSONString();
    }

    public void setExtralYtResolutionInfo(YtResolutionInfo info) {
        JSONObject json = new JSONObject();
        json.put("type", Plan.Extral_Type_Yt_ResolutionInfo);
        json.put("data", com.alibaba.fastjson.JSON.toJSONString(info));
        this.extral = json.toJSONString();
    }

    /**
     * Returns null for empty extral or a different tag; the data is read with getJSONObject and
     * serialized again before binding to the class. Parse errors are not caught here.
     */
    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        if (StringUtils.isEmpty(this.extral)) {
            return null;
        }

        JSONObject json = com.alibaba.fastjson.JSON.parseObject(this.extral);
        if (!Extral_Type_M3U8_ResolutionInfo.equals(json.getString("type"))) {
            return null;
        }
        String str = json.getJSONObject("data").toJSONString();
        return com.alibaba.fastjson.JSON.parseObject(str, M3U8ResolutionInfo.class);
    }

    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        if (StringUtils.isEmpty(this.extral)) {
            return null;
        }

        JSONObject json = com.alibaba.fastjson.JSON.parseObject(this.extral);
        if (!Extral_Type_MPD_ResolutionInfo.equals(json.getString("type"))) {
            return null;
        }
        String str = json.getJSONObject("data").toJSONString();
        return com.alibaba.fastjson.JSON.parseObject(str, MPDResolutionInfo.class);
    }

    public YtResolutionInfo getExtralYtResolutionInfo() {
        if (StringUtils.isEmpty(this.extral)) {
            return null;
        }

        JSONObject json = com.alibaba.fastjson.JSON.parseObject(this.extral);
        if (!Extral_Type_Yt_ResolutionInfo.equals(json.getString("type"))) {
            return null;
        }
        String str = json.getJSONObject("data").toJSONString();
        return com.alibaba.fastjson.JSON.parseObject(str, YtResolutionInfo.class);
    }

    /**
     * Every URL starting with http, including https, is a common download; any other URL becomes
     * Type_M3U8 whatever the flags. Later checks overwrite earlier ones: parallel true with
     * taskType TS_Live ends as Type_Ts_Live.
     */
    public static long addPlan(DownloadInfo info) {
        Plan plan = new Plan();
        plan.uuid = UUID.randomUUID().toString().replace("-", "");
        plan.url = info.url;
        if (info.headers != null) {
            plan.headers = com.alibaba.fastjson.JSON.toJSONString(info.headers);
        } else {
            // An empty string here makes getHeader return an empty map.
            plan.headers = "";
        }
        plan.fileName = info.fileName;
        if (info.url.startsWith("http") == false) {
            plan.type = Type_M3U8;
        } else { // common http download
            plan.type = Type_Common;

            if (info.parallel) {
                plan.type = Type_Parallel;
            }

            if (TaskType.FLV_Live == info.taskType) {
                plan.type = Type_Flv_Live;
            }
            if (TaskType.TS_Live == info.taskType) {
                plan.type = Type_Ts_Live;
            }
        }
        plan.status = Status_Downloading;
        plan.progress = 0;
        plan.progressText = "0%";
        plan.extral = info.extral;
        plan.locationUri = info.location;
        // Copied from the callback status's cancelled flag: 1 when it is true, otherwise 0.
        plan.liveAutoEnd = DownloadHelper.getCallback().getStatus().cancelled ? 1 : 0;
        // Returns the id that AppInitializer.insert gives back.
        return AppInitializer.insert(plan);
    }

    /**
     * Live M3U8 and MPD types start with byte-style text "0B", matching M3U8LiveTask's size-only
     * progress; other types start with "0 / 0".
     */
    public static void changeType(long planid, String url, int type) {
        String progressText = "0 / 0";
        if (type == Plan.Type_M3U8_Live || type == Plan.Type_Mpd_Live) {
            progressText = "0B";
        }
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("type=?,url=?,progress=?,progressText=?", type, url, 0, progressText)
                        .where("id=?", planid)
        );
    }

    public static void delete(long planid) {
        AppInitializer.executeDelete(
                new Delete().from(Plan.class).where("id=?", planid)
        );
    }

    /**
     * Newest first, by descending id.
     */
    public static List<Plan> getFinishTaskList() {
        return AppInitializer.queryList(
                new Select().from(Plan.class)
                        .where("status=?", Plan.Status_Finish)
                        .orderBy("id desc")
        );
    }

    /**
     * Returns null when no row has this id; M3U8LiveTask.start and the segment tasks treat that as
     * a deleted plan.
     */
    public static Plan getPlan(long planid) {
        return AppInitializer.fetchFirst(
                new Select().from(Plan.class)
                        .where("id=?", planid)
        );
    }

    public static List<Plan> getPlanList() {
        return AppInitializer.queryList(
                new Select().from(Plan.class).orderBy("id desc")
        );
    }

    public static void updateExtral(long planid, String extral) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("extral=?", extral)
                        .where("id=?", planid)
        );
    }

    /**
     * The boolean is stored as 1 or 0, the same values addPlan uses.
     */
    public static void updateLiveAutoEnd(long planid, boolean end) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("liveAutoEnd=?", end ? 1 : 0)
                        .where("id=?", planid)
        );
    }

    /**
     * uri.toString() is called directly, so uri must not be null.
     */
    public static void updateLocationUri(long planid, Uri uri) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("locationUri=?", uri.toString())
                        .where("id=?", planid)
        );
    }

    public static void updateM3U8EncryptMethod(long planid, String m3U8EncryptMethod) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("m3u8EncryptMethod=?", m3U8EncryptMethod)
                        .where("id=?", planid)
        );
    }

    /**
     * A null text is stored as an empty string.
     */
    public static void updateProgress(long planid, long speed, int progress, String progressText) {
        if (progressText == null) {
            progressText = "";
        }
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("speed=?,progress=?,progressText=?", speed, progress, progressText)
                        .where("id=?", planid)
        );
    }

    public static void updateRemark(long planid, String remark) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("remark=?", remark)
                        .where("id=?", planid)
        );
    }

    public static void updateStatus(long planid, String status) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("status=?", status)
                        .where("id=?", planid)
        );
    }

    /**
     * The URI, name and size are all taken from the same document in one update.
     */
    public static void updateTarget(long planid, DocumentFile documentFile) {
        AppInitializer.executeUpdate(
                new Update(Plan.class)
                        .set("targetUri=?,fileName=?,fileSize=?",
                                documentFile.getUri().toString(),
                                documentFile.getName(),
                                documentFile.length())
                        .where("id=?", planid)
        );
    }

    /**
     * Builds a new map on each call, so callers may change it freely. Values go through getString,
     * so non-string JSON values become their string form. A parse failure is printed and leaves
     * the entries read so far.
     */
    public Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        if (StringUtils.isNotEmpty(headers)) {
            try {
                JSONObject json = com.alibaba.fastjson.JSON.parseObject(headers);
                for (String key : json.keySet()) {
                    header.put(key, json.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return header;
    }
}
