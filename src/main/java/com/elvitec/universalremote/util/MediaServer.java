/*
 * Runs a small NanoHTTPD web server that streams local media to a TV or DLNA renderer on request.
 * serve normalises the request path and strips its trailing extension, then checks it with
 * isShared. HEAD requests go to head, which returns only headers, and all others go to serveFile,
 * which streams the bytes and honours a byte Range header. A path is either "file=" followed by a
 * filesystem path, or a content URI that is read through the ContentResolver.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.elvitec.universalremote.common.CommonStorage;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MediaServer extends NanoHTTPD {

    private final String TAG = "MediaServer";
    public static final String TYPE_IMAGES = "images";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";
    /**
     * Fixed listening port handed to NanoHTTPD, so the URLs this server answers must use it.
     */
    public static final int PORT = 9678;

    private final Context context;

    /**
     * server constructor
     */
    public MediaServer(Context context) throws IOException {
        super(PORT);
        this.context = context;
        // The server starts listening inside the constructor, so building an instance fails with
        // IOException if the port cannot be bound.
        start();
    }

    /**
     * Handles every request on NanoHTTPD's worker threads: it logs the headers, reads any request
     * body, derives the media path from the URI and dispatches on the method.
     */
    @Override
    public Response serve(IHTTPSession session) {

        Map<String, String> headers = session.getHeaders();
        session.getParms();
        Method method = session.getMethod();
        String uri = session.getUri();

        // Receives the parsed request body parts
        Map<String, String> files = new HashMap<>();

        Log.i(TAG, " ");
        Log.i(TAG, " ");
        Log.i(TAG, "response: " + session.getMethod().name());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.i(TAG, key + ": " + value);
        }
        Log.i(TAG, "---------");
        Log.i(TAG, " ");
        Log.i(TAG, " ");

        // Only POST and PUT carry a body to parse; a parse failure ends the request with an error
        // before any media lookup happens.
        if (Method.POST.equals(method) || Method.PUT.equals(method)) {
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                return getResponse(Response.Status.INTERNAL_ERROR, "Internal Error IO Exception: " + ioe.getMessage());
            } catch (ResponseException re) {
                return newFixedLengthResponse(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
            }
        }

        // Backslashes become forward slashes so the path is split the same way on every platform.
        uri = uri.trim().replace(File.separatorChar, '/');

        // Drops the leading slash and any query string, e.g. "/file=/x/a.jpg?t=1" becomes
        // "file=/x/a.jpg", and the extension step below then yields "file=/x/a".
        String firstPiece = uri.indexOf('?') >= 0
                ? uri.substring(1, uri.indexOf('?'))
                : uri.substring(1);

        // drop the extension appended to the media path
        String filePath = firstPiece.lastIndexOf(".") < 0 ? firstPiece : firstPiece.substring(0, firstPiece.lastIndexOf("."));

        File f = new File(filePath);

        // The access check runs before HEAD and GET, so neither can reveal anything about a path
        // outside the shared set.
        if (!isShared(filePath)) {
            return getResponse(Response.Status.FORBIDDEN, "Forbidden");
        }

        if (session.getMethod() == Method.HEAD) {
            // return HEAD
            return head(filePath, headers, f);
        }

        return serveFile(filePath, headers, f, session);
    }

    /**
     * Builds a body-less response whose headers match what serveFile would send, including length,
     * ETag and DLNA streaming hints.
     */
    private Response head(String file_uri, Map<String, String> headers, File f) {
        String mime = "";
        long fileLen = 0;
        if (file_uri.startsWith("file=")) {
            String path = file_uri.substring(5);
            File image = new File(path);
            fileLen = image.length();
            // If no MIME type is found for the extension-less path, the lookup is retried with
            // ".jpg" appended.
            mime = UtilsMedia.getMimeType(context, Uri.parse(file_uri));
            if (mime == null) {
                mime = UtilsMedia.getMimeType(context, Uri.parse(file_uri + ".jpg"));
            }
        } else {
            mime = UtilsMedia.getMimeType(context, Uri.parse(file_uri));
            if (mime == null) {
                mime = UtilsMedia.getMimeType(context, Uri.parse(file_uri + ".jpg"));
            }
            fileLen = UtilsMedia.getFileSize(context, Uri.parse(file_uri));
        }

        // etag takes into account these parameters
        String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + fileLen).hashCode());

        // create HEAD response only
        Response res;
        // The body is empty, so Content-Length is set by hand below to the real media size rather
        // than zero.
        res = newFixedLengthResponse(Response.Status.OK, mime, "");

        res.addHeader("Cache-control", "no-cache");
        res.addHeader("transferMode.dlna.org", "Streaming");
        // The DLNA profile is chosen from the MIME type; any other type gets an empty profile, and
        // the value then starts with ";DLNA.ORG_OP".
        String dlnaProfile = "";
        if ("image/jpeg".equals(mime)) dlnaProfile = "DLNA.ORG_PN=JPEG_LRG";
        else if ("audio/mpeg".equals(mime)) dlnaProfile = "DLNA.ORG_PN=MP3";
        else if ("audio/L16".equals(mime) || "audio/wav".equals(mime))
            dlnaProfile = "DLNA.ORG_PN=LPCM";
        res.addHeader("X-User-Agent", "redsonic");
        res.addHeader("contentFeatures.dlna.org", dlnaProfile +
                ";DLNA.ORG_OP=01;DLNA.ORG_CI=0" +
                ";DLNA.ORG_FLAGS=01500000000000000000000000000000");

        res.addHeader("Content-Type", mime);
        res.addHeader("Accept-Ranges", "bytes");
        res.addHeader("Content-Length", String.valueOf(fileLen));
        res.addHeader("connection", "keep-alive");
        res.addHeader("notify_interval", "1000");
        res.addHeader("ETag", etag);
        return res;
    }

    // serves the file, honouring a byte range request
    private Response serveFile(String file_uri, Map<String, String> headers, File f, IHTTPSession session) {
        // Opens the media through the ContentResolver, so "file=" paths are turned into file URIs
        // first; the ETag is a hash of the path, the File's lastModified (0 if no such file
        // exists) and the length.
        String mime = UtilsMedia.getMimeType(context, Uri.parse(file_uri));
        long fileLen = 0;
        Uri uri;
        if (file_uri.startsWith("file=")) {
            String path = file_uri.substring(5);
            File image = new File(path);
            fileLen = image.length();
            uri = Uri.fromFile(image);
        } else {
            fileLen = UtilsMedia.getFileSize(context, Uri.parse(file_uri));
            uri = Uri.parse(file_uri);
        }

        Log.i(TAG, "FILE: " + f.getName() + " length: " + fileLen);

        Response res = null;
        try {
            // etag takes into account these parameters
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + fileLen)
                    .hashCode());

            // Only the "bytes=start-end" form is parsed. For "bytes=100-", start becomes 100,
            // parsing the empty end throws, and end stays -1.
            String rangeHeader = headers.get("range");
            long start = 0, end = -1, newLen;
            FileInputStream fis = null;
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                rangeHeader = rangeHeader.substring(6);
                int minus = rangeHeader.indexOf('-');
                try {
                    if (minus > 0) {
                        start = Long.parseLong(rangeHeader.substring(0, minus));
                        end = Long.parseLong(rangeHeader.substring(minus + 1));
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            if (rangeHeader == null || start < 0) {
                // A full request whose If-None-Match equals the current ETag gets 304 with no
                // body.
                if (etag.equals(headers.get("if-none-match"))) {
                    // 304 = NOT_MODIFIED
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    // The stream closes the descriptor when NanoHTTPD closes it after sending.
                    ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                    fis = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                    res = createResponse(Response.Status.OK, mime, fis, fileLen);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // A start at or past the end cannot be served, so the reply is 416 with the total
                // size in Content-Range.
                if (start >= fileLen) {
                    // invalid range, return error
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);

                } else {
                    // An open or oversized end is clamped to the last byte. With fileLen 1000 and
                    // "bytes=100-", end becomes 999, giving newLen 900 and "bytes 100-999/1000".
                    if (end < 0 || end >= fileLen) {
                        end = fileLen - 1;
                    }
                    newLen = end - start + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                    // available() reports the range length in place of the descriptor's own
                    // figure; the cast to int limits it to about 2 GB.
                    fis = new ParcelFileDescriptor.AutoCloseInputStream(fd) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };
                    // Skips forward to the range start before the response begins reading.
                    fis.skip(start);

                    res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis, fileLen);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
                    res.addHeader("ETag", etag);

                    // Only partial-content replies record the media server's last activity time in
                    // Preferences.
                    Preferences preferences = new Preferences(context);
                    preferences.updateMediaServerLastTime();
                    Log.i(TAG, "");
                    Log.i(TAG, "");
                    Log.i(TAG, "Send: PARTIAL_CONTENT");
                    Log.i(TAG, "Content-Length: " + dataLen);
                    Log.i(TAG, "Content-Range: bytes " + start + "-" + end + "/" + fileLen);
                    Log.i(TAG, "ETag: " + etag);
                    Log.i(TAG, "");
                    Log.i(TAG, "");
                }
            }
        } catch (IOException ioe) {
            // A read or open failure is reported as 403, not 404.
            res = getResponse(Response.Status.FORBIDDEN, "Forbidden: Reading file failed");
        }

        // No branch above leaves res null, so the 404 here only guards against that case.
        return (res == null) ? getResponse(Response.Status.NOT_FOUND, "Error 404: File not found") : res;
    }

    // only what the app hands to the TV is served: its temp copies and the media store's items
    private boolean isShared(String fileUri) {
        try {
            if (fileUri.startsWith("file=")) {
                File folder = CommonStorage.getPathMediaTmp(context, "none").getParentFile();
                // The separator is appended so that a sibling folder such as ".../tmp2" does not
                // pass as being inside ".../tmp"; canonical paths resolve "..", which keeps
                // escapes out.
                return new File(fileUri.substring(5)).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            }
            // Non-file paths are shared only when their URI authority is the MediaStore one.
            return MediaStore.AUTHORITY.equals(Uri.parse(fileUri).getAuthority());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streamed replies advertise byte-range support.
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream message, long totalBytes) {
        Response response = newFixedLengthResponse(status, mimeType, message, totalBytes);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Text replies carry an Accept-Ranges header of "x".
     */
    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response response = newFixedLengthResponse(status, mimeType, message);
        response.addHeader("Accept-Ranges", "x");
        return response;
    }

    /**
     * Shorthand for a plain-text reply with the given status.
     */
    private Response getResponse(Response.Status status, String message) {
        return createResponse(status, MIME_PLAINTEXT, message);
    }
}
