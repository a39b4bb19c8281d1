/*
 * Downloads one URL to a file on the calling thread and reports the result through HttpCallback. A
 * status other than 200 fails at once. Otherwise the body streams into the ".part" file in 8 KB
 * chunks, with one progress call per chunk, and is then renamed to the final name. getInstance
 * hands out one shared object that holds no per-download fields.
 */
package com.jalvinor.banner.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads with HttpURLConnection on the calling thread (callers run it on HttpThreadPool). The
 * file is written under a temporary name and renamed when complete, so a broken download never
 * stands as the saved file.
 */
public class HttpClient {

    private static HttpClient instance;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Each exception, whether from opening, reading, writing or a callback, ends in failed with
     * the exception's text. The connection is disconnected on every path.
     */
    public void Get(HttpParam param, HttpCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(param.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Only 200 is accepted here, so any other status, including another 2xx code, is
            // reported as "HTTP " plus the code.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.failed("HTTP " + code);
                return;
            }
            File dir = new File(param.getSavePath());
            // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
            // below throws and the catch reports it.
            dir.mkdirs();
            File file = new File(dir, param.getFileName());
            File part = new File(dir, param.getFileName() + ".part");
            // This is -1 when the length header is absent, and that value is passed on as total.
            // For a 20000-byte body, current grows in steps such as 8192, 16384 and 20000, but
            // read may return fewer bytes per call.
            long total = connection.getContentLength();
            long current = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    callback.progress(current, total);
                }
            } finally {
                // Both streams are closed even when a read or write throws. A broken transfer
                // leaves the ".part" file behind, and the next attempt truncates it because
                // FileOutputStream opens without append.
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false instead of throwing, so it needs its own
            // check.
            if (!part.renameTo(file)) {
                callback.failed("cannot save " + file);
                return;
            }
            callback.success(file);
        } catch (Exception e) {
            callback.failed(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
