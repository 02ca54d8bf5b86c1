package com.valretro.common.webview;

import android.webkit.WebResourceRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Records the requests of the current page: the ones blocked as ads and the ones the page went on
 * to load. Blocked requests are reported from the web view's background threads, so every member
 * is synchronized. A new page (load, reload, back) clears the record.
 */
public class RequestMonitor {
    private final int maxRequests;
    /**
     * Oldest first; a LinkedList makes dropping from the front cheap.
     */
    private final LinkedList<JSONObject> requests = new LinkedList<>();

    /**
     * @param maxRequests the most requests kept; the oldest is dropped beyond it
     */
    public RequestMonitor(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    /**
     * A request that was blocked and answered with an empty response.
     */
    public synchronized void onRequest(WebResourceRequest request) {
        // A blocked request has no page, so "page" is null.
        add(null, request, true);
    }

    /**
     * A request made while the page at pageUrl was shown.
     */
    public synchronized void onNavigation(String pageUrl, WebResourceRequest request) {
        add(pageUrl, request, false);
    }

    public synchronized void clear() {
        requests.clear();
    }

    /**
     * The recorded requests, oldest first; each has "url", "method", "page", "mainFrame" and
     * "blocked".
     */
    public synchronized List<JSONObject> getRequests() {
        // A copy, so callers can iterate while background threads keep adding.
        return new ArrayList<>(requests);
    }

    /**
     * The caller must hold the lock; only synchronized members call this.
     */
    private void add(String pageUrl, WebResourceRequest request, boolean blocked) {
        // A limit of zero or less records nothing.
        if (maxRequests <= 0) {
            return;
        }
        JSONObject item = new JSONObject();
        item.put("url", request.getUrl().toString());
        item.put("method", request.getMethod());
        item.put("page", pageUrl);
        item.put("mainFrame", request.isForMainFrame());
        item.put("blocked", blocked);
        requests.add(item);
        // Example: with maxRequests 200, the 201st add drops the first entry and the size stays
        // 200.
        while (requests.size() > maxRequests) {
            requests.removeFirst();
        }
    }
}
