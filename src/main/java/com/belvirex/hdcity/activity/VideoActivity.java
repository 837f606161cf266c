/*
 * Full-screen landscape camera recorder. It records one video with MediaRecorder and gives the
 * file path to VideoHelper. Recording state is kept in button visibility: recording means OK and
 * cancel are both hidden, and complete means OK is visible. The camera is opened and locked in
 * onCreate, and the preview starts when the surface exists. startRecord stops the preview and
 * unlocks the camera for the recorder, and stopRecord locks it again. The pending file in
 * outputPath is deleted on reset or destroy unless recordingOk has already passed it to
 * VideoHelper.
 */
package com.belvirex.hdcity.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belvirex.hdcity.R;
import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.CommonUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends Activity {
    private ImageButton recordBtn, okBtn, cancelBtn;
    private SurfaceView surfaceView;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private String outputPath;
    private Timer timer;
    /**
     * Incremented after each display, so the first tick shows 00:00.
     */
    private int recordedSeconds = 0;
    private TextView timeTextView;
    private VideoHelper videoHelper = VideoHelper.getInstance();
    /**
     * The intent extra key that carries the quality name read by getCamcorderProfile.
     */
    public static final String QUALITY_NAME = "quality";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (!checkSDCard()) {
            finish();
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_video);
        initCamera();
        initUi();
    }
    private void initUi() {
        surfaceView = findViewById(R.id.surfaceview);
        recordBtn = findViewById(R.id.btnRecord);
        okBtn = findViewById(R.id.btnOk);
        cancelBtn = findViewById(R.id.btnCancel);
        timeTextView = findViewById(R.id.txtTime);
        recordBtn.setOnClickListener(clickListener);
        okBtn.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);
        surfaceView.getHolder().addCallback(new HolderCallback());
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnRecord:
                    if (isRecording()) {
                        stopRecord();
                    } else {
                        startRecord();
                    }
                    break;
                case R.id.btnOk:
                    recordingOk();
                    break;
                case R.id.btnCancel:
                    // Cancel after a finished recording discards it and returns to the preview;
                    // otherwise it closes the screen.
                    if (isRecordingComplete()) {
                        resetRecord();
                    } else {
                        finish();
                    }
                    break;
            }
        }
    };
    private boolean checkSDCard() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "SD卡不可写", Toast.LENGTH_LONG).show();
            return false;
        }

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free space in whole megabytes. For example, 100000 blocks of 4096 bytes is 409600000
        // bytes, which gives 390.
        long free = (availableBlocks * blockSize) / (1024 * 1024);

        // Recording is refused when less than 50 MB is free.
        if (free < 50) {
            Toast.makeText(this, "SD卡空间不足(小于50M)", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
    private void startRecord() {
        // Permissions are checked before any UI change, so a refusal leaves the screen as it was.
        if (!checkPermission()){
            return;
        }
        recordBtn.setImageResource(R.drawable.stop);
        // Hiding OK and cancel is what makes isRecording return true.
        okBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setVisibility(View.INVISIBLE);
        // The preview is stopped and the camera unlocked so MediaRecorder.setCamera can take it
        // over.
        camera.stopPreview();
        camera.unlock();
        // Each attempt gets a new path from VideoHelper.
        outputPath = videoHelper.newVideoPath();
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            // Sources must be set before setProfile, which sets the output format and encoders.
            // The output file and preview must be set before prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(getCamcorderProfile());
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.d("belvirex", "录制视频时发生错误");
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
            startTimer();
        } catch (Exception e) {
            AppUtils.logException(e);
            // On failure, the recorder is released, the camera relocked and the preview restarted.
            // Showing cancel again is enough for isRecording to return false.
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            camera.lock();
            recordBtn.setImageResource(R.drawable.record);
            cancelBtn.setVisibility(View.VISIBLE);
            try {
                camera.startPreview();
            } catch (Exception ex) {
            }
        }
    }

    private boolean checkPermission() {
        if (!CommonUtils.requestPermission(Manifest.permission.CAMERA, "没有相机权限")){
            return false;
        }
        if (!CommonUtils.requestPermission(Manifest.permission.RECORD_AUDIO, "没有录音权限")){
            return false;
        }
        return true;
    }

    private void stopRecord() {
        // Without a running timer there is no recording to stop, so the activity closes.
        if (timer == null) {
            finish();
            return;
        }
        // Only OK and cancel stay visible; OK being visible makes isRecordingComplete true.
        recordBtn.setVisibility(View.INVISIBLE);
        recordBtn.setImageResource(R.drawable.record);
        okBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);

        timer.cancel();
        timer = null;
        timeTextView.setText("");

        boolean stopped = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, such as
            // a stop right after start.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            stopped = false;
        }
        mediaRecorder.reset();
        mediaRecorder.release();
        camera.stopPreview();
        camera.lock();
        // A recording that failed to stop is deleted and the preview restarted.
        if (!stopped) {
            resetRecord();
        }
    }
    private void resetRecord() {
        if (outputPath != null) {
            // Removes the file that was not confirmed.
            new File(outputPath).delete();
            outputPath = null;
        }
        recordedSeconds = 0;
        // Hiding OK makes isRecordingComplete false. Cancel stays visible, so isRecording is also
        // false.
        okBtn.setVisibility(View.INVISIBLE);
        recordBtn.setVisibility(View.VISIBLE);
        try {
            camera.startPreview();
        } catch (Exception ex) {
        }
    }
    private void startTimer() {
        recordedSeconds = 0;
        timer = new Timer();
        // Fires at once and then every 1000 ms; the text update is posted to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(setTimeTextRunnable);
            }
        }, 0, 1000);
    }

    private Runnable setTimeTextRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, 75 seconds is shown as "01:15".
            int minutes = recordedSeconds / 60;
            int seconds = recordedSeconds % 60;
            timeTextView.setText(
                    ((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds
            );
            recordedSeconds++;
        }
    };

    @Override
    public void onBackPressed() {
        if (isRecording()) {
            stopRecord();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // A recording is stopped when the screen goes to the background. onPause runs first, so
        // this usually finds it already stopped.
        if (isRecording()) {
            stopRecord();
        }
        super.onStop();
    }
    @Override
    protected void onPause() {
        if (isRecording()) {
            stopRecord();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        if (camera != null) {
            camera.release();
        }
        if (timer != null) {
            timer.cancel();
        }
        // An unconfirmed recording is deleted. recordingOk clears outputPath, so a confirmed file
        // is kept.
        if (outputPath != null) {
            new File(outputPath).delete();
        }
        super.onDestroy();
    }

    private void initCamera() {
        try {
            // Camera.open() returns null when there is no back camera; lock() then throws, and the
            // exception lands in the same failure branch.
            camera = Camera.open();
            camera.lock();
        } catch (Exception ex) {
            Toast.makeText(this, "摄像头不可用", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void recordingOk() {
        videoHelper.addCfg(outputPath);
        // Cleared so onDestroy does not delete the file that was just handed over.
        outputPath = null;
        setResult(RESULT_OK);
        finish();
    }
    private boolean isRecording() {
        return okBtn.getVisibility() == View.INVISIBLE && cancelBtn.getVisibility() == View.INVISIBLE;
    }
    private boolean isRecordingComplete() {
        return okBtn.getVisibility() == View.VISIBLE;
    }

    private CamcorderProfile getCamcorderProfile() {
        String quality = getIntent().getStringExtra(QUALITY_NAME);
        // equals is called on the constant, so a missing extra is handled. Unknown or missing
        // names fall back to 480P.
        if ("CIF".equals(quality)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
        } else if ("480P".equals(quality)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } else if ("720P".equals(quality)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } else if ("1080P".equals(quality)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        } else {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        }
    }

    private class HolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Starts the preview once the surface exists, because the camera needs a display
                // surface to show it.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (final Exception ex) {
                Log.d("belvirex", "surfaceCreated: " + ex.getMessage());
            }
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // The preview is restarted for the changed surface. Errors from stopPreview are
            // ignored because the preview may not be running.
            if (holder.getSurface() == null) {
                return;
            }
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (final Exception ex) {
                Log.d("belvirex", "surfaceChanged: " + ex.getMessage());
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
