/*
 * Holds the request details for one download: target url, file metadata, task type and a header
 * map. The constructor fills the map with a Referer header reduced to the origin of the given
 * referer.
 */
package com.valretro.download.api;

import android.net.Uri;

import com.valretro.download.enums.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DownloadInfo implements Serializable
{
    public Map<String, String> headers = new HashMap<>();

    public String location;
    public String extral;
    public String fileName;
    public String mimeType;
    public long fileLength;
    public String url;
    public TaskType taskType;
    public boolean parallel;

    public DownloadInfo(String referer, String url)
    {
        this.url = url;
        // When the referer is empty, the download url is used as the referer.
        referer = StringUtils.isEmpty(referer) ? url : referer;
        try
        {
            Uri uri = Uri.parse(referer);
            int port = uri.getPort();
            String portText = "";
            // Uri.getPort returns -1 when the text has no explicit port, so the port part is then
            // left out.
            if(port > 0)
            {
                portText = ":" + port;
            }
            String refererText = uri.getScheme() + "://" + uri.getHost() + portText + "/";
            headers.put("Referer", refererText);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
