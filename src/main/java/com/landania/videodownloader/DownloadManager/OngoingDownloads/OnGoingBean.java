/*
 * Holds one in-progress download's state in public fields: name, total and downloaded byte counts,
 * percent, paused and cancelled flags, id and icon resource. It also formats the two byte counts
 * as readable sizes for display.
 */
package com.landania.videodownloader.DownloadManager.OngoingDownloads;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class OnGoingBean {

    public String name;
    private static double SPACE_KB = 1024;
    private static double SPACE_MB = 1024 * SPACE_KB;
    private static double SPACE_GB = 1024 * SPACE_MB;
    private static double SPACE_TB = 1024 * SPACE_GB;

    /**
     * Total size in bytes; it stays zero until set and then shows as "0 Byte(s)".
     */
    public long size = 0;
    /**
     * Stored as its own field; it is not computed here from downloaded and size.
     */
    public int percent = 0;
    public long downloaded = 0;

    public boolean paused;
    public boolean cancelled;
    public int id;

    public int icon;

    public OnGoingBean() {
    }

    public OnGoingBean(String name, long size, int icon, boolean paused, boolean cancelled) {
        this.name = name;
        this.size = size;
        this.icon = icon;
        this.paused = paused;
        this.cancelled = cancelled;
    }

    public String getTotalSize() {
        return bytes2String(size);
    }

    public String getCompletedSize() {
        return bytes2String(downloaded);
    }

    /**
     * Uses the same rule as the finished list, the largest binary unit reached with up to two
     * decimals, e.g. 3,145,728 bytes gives "3 MB" and 512 gives "512 Byte(s)".
     */
    private static String bytes2String(long size) {
        String spaceString;
        NumberFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        double spaceInDouble = size;

        try {
            if (spaceInDouble < SPACE_KB)
                spaceString = format.format(size) + " Byte(s)";
            else if (size < SPACE_MB)
                spaceString = format.format(size / SPACE_KB) + " KB";
            else if (size < SPACE_GB)
                spaceString = format.format(size / SPACE_MB) + " MB";
            else if (size < SPACE_TB)
                spaceString = format.format(size / SPACE_GB) + " GB";
            else
                spaceString = format.format(size / SPACE_TB) + " TB";
        } catch (Exception e) {
            spaceString = size + " Byte(s)";
        }
        return spaceString;
    }
}
