package com.melretor.copd_congress.storage;

import java.util.Comparator;

/**
 * Performs natural sorting on a download item according to the "sortNumber" value.
 ***/
public class DownloadItemComparator implements Comparator<DownloadItem> {
    /**
     * Compares the given download items to each-other according to their sorting numbers.
     * 
     * @param item1 The first download item to compare.
     * @param item2 The second download item to compare.
     * @return A negative value if the first item's sorting number is smaller than the second's, "0" if both are equal and a positive value if it is greater.
     ***/
    @Override
    public int compare(DownloadItem item1, DownloadItem item2) {
        // Ascending order: the item with the smaller sort number sorts first. A null sort number
        // on item1 throws, because compareTo is called on it.
        return item1.getSortNumber().compareTo(item2.getSortNumber());
    }
}
