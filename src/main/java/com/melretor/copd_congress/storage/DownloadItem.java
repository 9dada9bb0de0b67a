package com.melretor.copd_congress.storage;

import org.json.JSONObject;

/**
 * One row of the downloads and bookmarks lists: a content item of one of five kinds with the
 * values the row shows and sorts by.
 ***/
public class DownloadItem {
    public static enum DownloadItemType { ELEARNING, HOTTOPIC, NEWSFLASH, REPORT, WEBINAR }

    private JSONObject item;
    private DownloadItemType type;
    private Integer sortNumber;
    private String title;
    private String subtitle;
    private int resId;

    /**
     * @param item The item's data. It is kept as given, so changes made through getItem reach it.
     * @param type The kind of the item.
     * @param sortNumber The position of the item in the list.
     * @param title The row's title.
     * @param subtitle The row's subtitle.
     * @param resId The drawable shown as the row's tile.
     ***/
    public DownloadItem(JSONObject item, DownloadItemType type, int sortNumber, String title, String subtitle, int resId) {
        this.item = item;
        this.type = type;
        this.sortNumber = sortNumber;
        this.title = title;
        this.subtitle = subtitle;
        this.resId = resId;
    }

    public JSONObject getItem() {
        return item;
    }

    public DownloadItemType getType() {
        return type;
    }

    public Integer getSortNumber() {
        return sortNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getResId() {
        return resId;
    }
}
