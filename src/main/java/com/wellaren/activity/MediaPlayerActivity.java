/*
 * Drives the app-wide AudioPlayer held by ApplicationContext, so playback and its state outlive
 * this screen. The button toggles between pause and play, and showState relabels it after each
 * change. isPlaying turns true as soon as play is asked for, so the button reads "pause" while the
 * stream is still being prepared.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.AudioPlayer;
import com.wellaren.helper.ErrorLogger;
import com.mobile.tech.news.update.R;

/**
 * Plays and pauses the app's audio player's media; it starts by itself only when autoplay is set.
 */
public final class MediaPlayerActivity extends AppCompatActivity {
    private AudioPlayer audioPlayer;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
        audioPlayer = ((ApplicationContext) getApplicationContext()).audioPlayer;
        ((TextView) findViewById(R.id.media_title)).setText(audioPlayer.getTitle());
        playButton = (Button) findViewById(R.id.media_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After pause the player is not released, so a later play resumes from the same
                // position.
                if (audioPlayer.isPlaying()) audioPlayer.pause();
                else play();
                showState();
            }
        });
        if (audioPlayer.isAutoPlay()) play();
        showState();
    }

    /**
     * A failing data source is logged rather than shown, and the screen stays open.
     */
    private void play() {
        try {
            audioPlayer.play();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void showState() {
        // Reads the player's flag rather than the platform player, so it also covers the stretch
        // before preparation ends.
        playButton.setText(audioPlayer.isPlaying() ? R.string.pause : R.string.play);
    }
}
