/*
 * Uploads one file at a time to the server as a multipart/form-data POST on a background thread,
 * and reports progress, success and errors to JavaScript callbacks through AppUtils.runJsOnThread.
 * upload checks and sets the uploading flag, then starts a worker thread that runs doUpload.
 * doUpload opens a chunked connection, writes the part header, streams the file, writes the
 * closing boundary and reads the response. The attach type must be set before upload because it is
 * part of the upload URL. stopUpload only raises a flag that the copy loop checks between buffers;
 * after a stop the closing boundary and the response check are skipped.
 */
package com.belvirex.hdcity.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;

public class Uploader {
    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    /**
     * Serves as both the read buffer size and the chunk length for chunked streaming, so the body
     * is sent without a known total length.
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    private int callbackId;
    private String attachType;
    /**
     * Form field name written into the part's Content-Disposition header.
     */
    private String uploadName = "file";
    /**
     * When false, no progress, success or error callback reaches JavaScript; exceptions are still
     * logged.
     */
    private boolean progress = true;
    /**
     * Volatile because these flags are written on one thread and read on the other: the caller
     * sets toStop and the worker polls it, and the worker clears uploading while callers read it.
     */
    private volatile boolean uploading = false;
    private volatile boolean toStop = false;

    /**
     * Synchronized so two callers cannot both pass the uploading check before it is set; a call
     * during an upload throws instead of queueing. The callback id is kept for every JavaScript
     * notification of this upload.
     */
    public synchronized void upload(int callbackId, final File file) {
        if (uploading) {
            throw new RuntimeException("当前有文件正在上传");
        }

        if (attachType == null) {
            throw new RuntimeException("没有设置附件类型");
        }

        uploading = true;
        // Clears a stop request left from an earlier upload; otherwise the new upload would abort
        // at its first buffer.
        toStop = false;
        this.callbackId = callbackId;
        new Thread() {
            @Override
            public void run() {
                doUpload(file);
            }

        }.start();
    }

    public void stopUpload() {
        toStop = true;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachType() {
        return attachType;
    }

    public String getUploadName() {
        return uploadName;
    }

    public void setUploadName(String uploadName) {
        this.uploadName = uploadName;
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
    }


    private void doUpload(File file) {
        AppUtils.d("开始上传文件, url=%s", getUploadUrl());
        // A random UUID is the multipart boundary, and the same string must appear in the
        // Content-Type header and in the opening and closing delimiters.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        try {
            conn = getConnection(boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            writeHead(out, boundary, file);
            writeFileData(out, file);
            // After a stop, writeFileData has already closed the stream, so no closing boundary is
            // written and no success or error callback is sent.
            if (!toStop) {
                writeEnd(out, boundary);
                checkResponse(conn);
            }
        } catch (Exception e) {
            // Connection, file and stream failures reach js-upload-error with the message escaped
            // for a JavaScript string literal; a non-200 reply is handled in checkResponse
            // instead.
            if (progress) {
                AppUtils.runJsOnThread("js-upload-error", callbackId,
                        StringEscapeUtils.escapeEcmaScript(e.getMessage()));
            }
            AppUtils.logException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reset only after the connection is released, so a new upload cannot start while the old
        // connection is still open.
        uploading = false;
    }


    /**
     * Streams the file in BUFFER_SIZE pieces and reports whole percentages, firing a callback only
     * when the value changes. Example: a 50,000-byte file read in full 10,240-byte buffers reports
     * 20, 40, 61, 81, and then 99 for the last buffer instead of 100.
     */
    private void writeFileData(DataOutputStream out, File file) throws Exception {
        long totalSize = file.length();
        long uploadedSize = 0;
        int lastProgress = 0;
        FileInputStream fileInput = new FileInputStream(file);
        try {
            byte[] bytes = new byte[BUFFER_SIZE];
            int len;
            while ((len = fileInput.read(bytes)) != -1) {
                if (toStop) {
                    // Closing the request stream ends the body early, and the break leaves the
                    // remaining file data unsent.
                    out.close();
                    break;
                }

                out.write(bytes, 0, len);
                uploadedSize += len;
                if (progress) {
                    int prog = (int) ((100 * uploadedSize) / totalSize);
                    // 100 is never sent from here; completion is signalled only through
                    // js-upload-success.
                    if (prog >= 99) {
                        prog = 99;
                    }
                    if (lastProgress != prog) {
                        AppUtils.runJsOnThread("js-update-progress", callbackId, prog);
                        lastProgress = prog;
                    }
                }

            }
        } finally {
            fileInput.close();
        }
    }

    /**
     * On HTTP 200 it reads the body from getInputStream; on any other status, other 2xx codes
     * included, it reads getErrorStream so the server's text reaches js-upload-error. With
     * progress off, the response code and body are not read at all.
     */
    private void checkResponse(HttpURLConnection conn) throws Exception {
        if (progress) {
            boolean success = conn.getResponseCode() == 200;
            String jsName = success ? "js-upload-success" : "js-upload-error";
            String msg = CommonUtils.inputStreamToString(success ? conn.getInputStream() : conn.getErrorStream());
            AppUtils.runJsOnThread(jsName, callbackId, StringEscapeUtils.escapeEcmaScript(msg));
        }
    }


    /**
     * Writes the opening delimiter and the Content-Disposition line, then the blank line that ends
     * the part headers; the part gets no Content-Type header.
     */
    private void writeHead(DataOutputStream out, String boundary, File file) throws Exception {
        out.writeBytes(PREFIX + boundary + LINE_END);
        out.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
                uploadName, file.getName(), LINE_END));
        out.writeBytes(LINE_END);
    }


    /**
     * The leading CRLF ends the file data, and the delimiter with a trailing -- marks the last
     * part. Closing the stream completes the chunked body before checkResponse reads the reply.
     */
    private void writeEnd(DataOutputStream out, String boundary) throws Exception {
        out.writeBytes(LINE_END);
        out.writeBytes(PREFIX + boundary + PREFIX + LINE_END);
        out.flush();
        out.close();
    }


    private HttpURLConnection getConnection(String boundary) throws Exception {
        URL url = new URL(getUploadUrl());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setChunkedStreamingMode(BUFFER_SIZE);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        return conn;
    }

    /**
     * The path comes from AppUtils.getAppProp for the url-upload property, given the user token
     * and attach type as arguments, and is appended to the server URL.
     */
    private String getUploadUrl() {
        return AppUtils.getServerUrl() + AppUtils.getAppProp("url-upload", AppUtils.getUserToken(), attachType);
    }
}
