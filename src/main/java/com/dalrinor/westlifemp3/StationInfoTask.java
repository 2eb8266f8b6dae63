package com.dalrinor.westlifemp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status page (http://host:port/7.html) of a live stream.
 */
final class StationInfoTask extends MetadataTask<String, LoadResult> {

    interface LoadListener {
        // on the main thread; LoadResult.empty() after a failure
        void onLoaded(LoadResult result);

        // on the task's thread; url is the stream URL that was looked up, code -3 bad HTTP
        // status or URL, -1 not a status page, -2 network error
        void onLoadFailed(String url, int code);
    }

    // the status page is only served to browsers
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    /**
     * The reluctant match takes the first body only; DOTALL lets it span line ends.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadListener listener;

    StationInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        String url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The listener hears of the failure on this background thread, before onLoaded
                // gets the empty result.
                listener.onLoadFailed(url, -3);
                return LoadResult.empty();
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so lines are joined with nothing between them.
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            LoadResult result = parse(html.toString());
            if (result == null) {
                listener.onLoadFailed(url, -1);
                return LoadResult.empty();
            }
            return result;
        } catch (MalformedURLException e) {
            listener.onLoadFailed(url, -3);
        } catch (IOException e) {
            listener.onLoadFailed(url, -2);
        } finally {
            // Runs on every return, including the early ones above.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after one of the caught exceptions.
        return LoadResult.empty();
    }

    /**
     * The body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE (the title may contain commas); null when it does not.
     */
    private static LoadResult parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 keeps commas in the title: "5,1,10,100,4,128,A, B" gives the title "A, B".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // One non-numeric count is enough to reject the page as not a status page.
            return null;
        }
    }

    // not called once the task is cancelled
    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onLoaded(result);
    }
}
