/*
 * Turns a stream URL into now-playing information by fetching the 7.html page from the stream's
 * host and port and parsing it with TrackInfo.parse. doInBackground records the URL and returns
 * either a TrackInfo or an Integer status. onPostExecute tells the two apart and calls the
 * Callback twice, first onHtmlResult and then onTrackInfo.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HtmlFetchTask - reads the SHOUTcast "7.html" status page of a live stream's server into a TrackInfo.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
    public interface Callback {
        /** status: 0 ok, -1 the server could not be reached or read, -3 the page could not be parsed. */
        void onHtmlResult(String streamUrl, int status);

        void onTrackInfo(TrackInfo info);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;
    private String streamUrl;

    public HtmlFetchTask(Callback cb) {
        callback = cb;
    }

    /** Returns the parsed TrackInfo, or the Integer status when there is none. */
    @Override
    protected Object doInBackground(String... params) {
        streamUrl = params[0];
        String html;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // A reply outside 2xx is reported the same way as a network failure, as status -1, and
            // the page is not parsed.
            if (code < 200 || code > 299) {
                return -1;
            }
            html = read(connection.getInputStream());
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        TrackInfo info = TrackInfo.parse(html);
        if (info == null) {
            return -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo) {
            callback.onHtmlResult(streamUrl, 0);
            callback.onTrackInfo((TrackInfo) result);
        } else {
            // Here result is one of the Integer statuses -1 or -3; onTrackInfo(null) still
            // follows, so the listener gets both calls.
            callback.onHtmlResult(streamUrl, (Integer) result);
            callback.onTrackInfo(null);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
