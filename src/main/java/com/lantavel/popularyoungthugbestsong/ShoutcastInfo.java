/*
 * Holds the listener counts, status, bitrate and song title from a stream server's status line;
 * instances come only from parse or the shared empty one.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * The figures of a SHOUTcast v1 status page (/7.html). {@link #empty()} stands for "no figures"
 * and is compared by identity.
 */
public class ShoutcastInfo
{
    /**
     * All numbers are 0 and the title is empty; callers test for it with ==, and parse never
     * returns it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    private ShoutcastInfo() {
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page body "current,status,peak,max,unique,bitrate,song" (the song may itself hold
     * commas); null when it is not that.
     */
    static ShoutcastInfo parse(String csv) {
        // The limit of 7 keeps commas after the sixth in the title: "5,1,10,100,4,128,Hello,
        // World" gives bitrate 128 and the title "Hello, World".
        String[] values = csv.split(",", 7);
        // Fewer than six commas means the text is not a status line.
        if (values.length < 7) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as sent, without trimming.
        info.songTitle = values[6];
        return info;
    }
}
