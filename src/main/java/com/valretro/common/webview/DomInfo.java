package com.valretro.common.webview;

/**
 * A page element as common_webview.js describes it: the touched element or a clicked link. href
 * and src are taken from the nearest link and media element around it, null when there is none.
 */
public class DomInfo {
    /**
     * Fields are filled by name from the page's JSON, so they keep these names.
     */
    public String tagName;
    public String id;
    public String className;
    public String text;
    public String href;
    public String src;
}
