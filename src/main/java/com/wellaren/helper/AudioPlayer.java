package com.wellaren.helper;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio stream at a time through the platform's MediaPlayer.
 */
public final class AudioPlayer {
    private MediaPlayer player;
    private boolean prepared;
    private boolean playing;
    private String title;
    private String url;
    private boolean autoPlay;

    /** Replaces the media; the old one stops. */
    public void setMedia(String title, String url) {
        if (player != null) player.release();
        player = null;
        prepared = false;
        playing = false;
        this.title = title;
        this.url = url;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public String getTitle() {
        return title;
    }

    /** Starts or resumes the media; the first call prepares it and plays once it is ready. */
    public void play() throws IOException {
        playing = true;
        if (player == null) {
            player = new MediaPlayer();
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (playing) mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing = false;
                }
            });
            player.prepareAsync();
        } else if (prepared) {
            player.start();
        }
    }

    public void pause() {
        playing = false;
        if (prepared) player.pause();
    }

    /** Whether the media plays, or is to play once it is ready. */
    public boolean isPlaying() {
        return playing;
    }
}
