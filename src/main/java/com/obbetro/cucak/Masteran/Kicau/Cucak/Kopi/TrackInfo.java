package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * TrackInfo - the status of a SHOUTcast (v1) server as its "7.html" page reports it.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one shared "no information" instance; callers compare with it by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
     * inside the page's tags. The song title is everything after the sixth comma. Returns null when
     * there are fewer than seven fields or one of the first six is not a number.
     */
    public static TrackInfo parse(String html) {
        String body = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
