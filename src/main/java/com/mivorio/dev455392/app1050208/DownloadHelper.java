package com.mivorio.dev455392.app1050208;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader.
 */
public class DownloadHelper {

    public interface ProgressListener {
        /** The length of the response, -1 if unknown. Called before the first onProgress. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The number of bytes between two onProgress calls. */
        int getProgressInterval();
    }

    /** Opens spec for a GET. A response other than 2xx throws. */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** Compares the media type of the response, without its parameters. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.ROOT);
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response to a temporary file beside file and renames it to file once it is
     * complete, so file never holds part of a download. Returns early, leaving no file, when the
     * listener asks to stop; the last onProgress call comes after the last byte.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        long total = connection.getContentLengthLong();
        listener.setTotalBytes(total);
        long interval = listener.getProgressInterval();
        File temp = new File(file.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream()) {
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = interval;
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                        next = bytes + interval;
                    }
                }
                if (total >= 0 && bytes != total) {
                    throw new IOException("Download ended after " + bytes + " of " + total + " bytes");
                }
                if (listener.onProgress(bytes)) {
                    return;
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                temp.delete();
            }
        }
    }
}
