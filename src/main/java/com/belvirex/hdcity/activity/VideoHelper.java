package com.belvirex.hdcity.activity;

import android.media.MediaMetadataRetriever;

import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.Uploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理录制的视频：视频保存在数据目录的videos子目录下，每个视频有一个同名的.cfg文件(JSON)保存其信息
 */
public class VideoHelper {
    private static final String VIDEO_DIR = "videos";
    private static VideoHelper instance;
    private final Uploader uploader = new Uploader();

    private VideoHelper() {
        uploader.setAttachType("video");
    }

    public static synchronized VideoHelper getInstance() {
        if (instance == null) instance = new VideoHelper();
        return instance;
    }

    /**
     * 新录制视频的保存路径
     */
    public String newVideoPath() {
        return new File(AppUtils.getDataDir(VIDEO_DIR), System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * 为录制好的视频创建配置文件
     */
    public void addCfg(String videoPath) {
        if (videoPath == null || !new File(videoPath).isFile()) return;
        File video = new File(videoPath);
        try {
            saveCfg(new JSONObject()
                    .put("id", idOf(video))
                    .put("savePath", VIDEO_DIR + "/" + video.getName())
                    .put("time", AppUtils.now())
                    .put("size", video.length())
                    .put("duration", getDuration(video))
                    .put("uploaded", false));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void deleteVideo(String savePath) {
        File video = videoFile(savePath);
        if (video == null) return;
        video.delete();
        cfgFile(idOf(video)).delete();
    }

    /**
     * 所有视频的配置，按录制时间倒序排列的JSON数组
     */
    public String getAllVideos() {
        List<JSONObject> cfgs = new ArrayList<>();
        File[] files = AppUtils.getDataDir(VIDEO_DIR).listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (!file.getName().endsWith(".cfg")) continue;
            JSONObject cfg = loadCfg(file.getName().replaceAll("\\.cfg$", ""));
            if (cfg == null) continue;
            if (new File(AppUtils.getDataDir(), cfg.optString("savePath")).isFile()) cfgs.add(cfg);
            else file.delete();  // 视频已不存在
        }
        Collections.sort(cfgs, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return new JSONArray(cfgs).toString();
    }

    public String getCfg(String savePath) {
        File video = videoFile(savePath);
        JSONObject cfg = video != null ? loadCfg(idOf(video)) : null;
        return cfg != null ? cfg.toString() : null;
    }

    /**
     * 上传视频，上传进度和结果通过js回调通知页面；fetchUrl记录到视频配置中
     */
    public void upload(int callbackId, String savePath, String fetchUrl) throws Exception {
        File video = videoFile(savePath);
        if (video == null || !video.isFile()) throw new Exception("视频文件不存在");

        uploader.upload(callbackId, video);
        JSONObject cfg = loadCfg(idOf(video));
        if (cfg != null) saveCfg(cfg.put("fetchUrl", fetchUrl));
    }

    public void stopUpload() {
        uploader.stopUpload();
    }

    public void updateCfg(String id, boolean uploaded, String videoId) {
        JSONObject cfg = loadCfg(id);
        if (cfg == null) return;
        try {
            saveCfg(cfg.put("uploaded", uploaded).put("videoId", videoId));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * savePath可以是绝对路径或相对数据目录的路径，只接受视频目录下的文件
     */
    private File videoFile(String savePath) {
        if (savePath == null) return null;
        File file = savePath.startsWith("/") ? new File(savePath) : new File(AppUtils.getDataDir(), savePath);
        return AppUtils.getDataDir(VIDEO_DIR).equals(file.getParentFile()) ? file : null;
    }

    private String idOf(File video) {
        return video.getName().replaceAll("\\.[^.]*$", "");
    }

    private File cfgFile(String id) {
        return new File(AppUtils.getDataDir(VIDEO_DIR), new File(id).getName() + ".cfg");
    }

    private JSONObject loadCfg(String id) {
        if (id == null) return null;
        File file = cfgFile(id);
        try {
            return file.isFile() ? new JSONObject(FileUtils.readFileToString(file, "utf-8")) : null;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    private void saveCfg(JSONObject cfg) throws Exception {
        FileUtils.writeStringToFile(cfgFile(cfg.getString("id")), cfg.toString(), "utf-8");
    }

    private long getDuration(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            return AppUtils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
        } catch (Exception ex) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
    }
}
