package com.belvirex.hdcity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import com.belvirex.hdcity.AppHost;
import com.belvirex.hdcity.R;
import com.belvirex.hdcity.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private AppServer server;
    private MainActivity activity;
    private JsClient client;

    @Before
    public void setUp() throws Exception {
        server = new AppServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = (MainActivity) AppHost.launchUserActivity().get();
        AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20);
        client = (JsClient) AppHost.jsClient(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static File write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private boolean jsStarts(String prefix) {
        return AppHost.await(() -> AppHost.lastJs(activity) != null && AppHost.lastJs(activity).startsWith(prefix), 60);
    }

    @Test
    public void pickedPictureFromGalleryReachesPage() throws Exception {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        File png = new File(AppUtils.getTempDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        client.pickPicture(5, "gallery", 1);
        AppHost.await(() -> false, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(jsStarts("app.pickPictureCallback(5, '/9j/"));  // a JPEG in base64
    }

    @Test
    public void recordButtonSwitchesBetweenStartAndStop() {
        VideoActivity video = videoOnDevice();
        ImageButton record = video.findViewById(R.id.btnRecord);
        record.performClick();
        assertEquals(R.drawable.stop, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.btnOk).getVisibility());
        record.performClick();
        assertEquals(R.drawable.record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnOk).getVisibility());
        video.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
    }

    @Implements(MediaRecorder.class)
    public static class StopFails extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException();  // as when stopped before any data was recorded
        }
    }

    @Implements(MediaRecorder.class)
    public static class PrepareFails extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException();
        }
    }

    /** The video screen on a device with free storage and the camera's 480P profile. */
    private VideoActivity videoOnDevice() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, 2, 2, 3, 2000000, 30, 720, 480, 3, 96000, 1, 44100));
        return Robolectric.buildActivity(VideoActivity.class).setup().get();
    }

    @Test
    @Config(shadows = StopFails.class)
    public void tooShortRecordingGoesBackToRecord() {
        VideoActivity video = videoOnDevice();
        ImageButton record = video.findViewById(R.id.btnRecord);
        record.performClick();
        record.performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(R.drawable.record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.btnOk).getVisibility());
        assertFalse(video.isFinishing());
    }

    @Test
    @Config(shadows = PrepareFails.class)
    public void recorderThatCannotStartLeavesRecordScreen() {
        VideoActivity video = videoOnDevice();
        ImageButton record = video.findViewById(R.id.btnRecord);
        record.performClick();
        assertEquals(R.drawable.record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnCancel).getVisibility());
        record.performClick();
        assertFalse(video.isFinishing());
    }

    @Test
    public void onlyPickedVideosInTempDirAreDeleted() throws Exception {
        File picked = write(new File(AppUtils.getTempDir(), "v.mp4"), new byte[10]);
        File kept = write(new File(AppUtils.getDataDir(), "keep.mp4"), new byte[10]);
        client.deletePickedVideo(kept.getPath());
        client.deletePickedVideo(null);
        client.deletePickedVideo(picked.getPath());
        assertFalse(picked.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void largeVideoIsCompressedThroughFfmpeg() throws Exception {
        File big = new File(AppUtils.getTempDir(), "big.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=1280x960:rate=25,noise=alls=60:allf=t",
                "-t", "1", "-c:v", "mpeg4", "-q:v", "2", big.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertTrue(big.length() > 3072000);
        client.compressVideo(3, big.getPath());
        assertTrue(jsStarts("app.compressVideoCallback(3, 'AAAA"));  // an mp4 in base64
        String js = AppHost.lastJs(activity);
        assertTrue(js.length() < big.length());
    }

    @Test
    public void videoUploadsToServerAndPageHearsResult() throws Exception {
        VideoHelper helper = VideoHelper.getInstance();
        File video = write(new File(helper.newVideoPath()), "video-bytes".getBytes());
        helper.addCfg(video.getPath());
        AppUtils.setUserToken("u9");
        assertEquals(null, client.uploadVideo(4, video.getPath(), "http://fetch"));
        assertTrue(jsStarts("app.uploadSuccess(4, '{\\\"name\\\":\\\"" + video.getName()));
        assertEquals("video-bytes", new String(server.uploads.get(video.getName())));
        assertNotNull(client.uploadVideo(4, "videos/none.mp4", null));
    }
}
