/*
 * Plays a video whose URI string comes in the launching intent under "VIDEO_PATH_TO_PLAY", using
 * the layout's VideoView with standard playback controls. Without that extra, the layout shows and
 * nothing plays.
 */
package com.gallarel.cleardoc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends AppCompatActivity {
    public static final String TAG = "VideoPlayerActivity";

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Intent i = getIntent();
        String videoPath = i.getStringExtra("VIDEO_PATH_TO_PLAY");
        if (videoPath != null) {
            videoView = findViewById(R.id.video_view);
            videoView.setVideoURI(Uri.parse(videoPath));
            // The controller lets the user pause and seek; playback starts at once without waiting
            // for input.
            videoView.setMediaController(new MediaController(this));
            videoView.requestFocus();
            videoView.start();
        } // end of if statement
    }
}
