/*
 * Declares what callers can do to a view holding one MMS slide. They can reset it, show or hide it
 * whole or its image, text and video parts each, fill those parts, and drive audio and video with
 * start, stop, pause and seek. Each implementation decides how its parts are drawn.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * A view that shows one slide of an MMS: image, text, video and audio.
 */
public interface SlideViewInterface {
    void reset();

    void setVisibility(boolean visible);

    void setImage(String name, Bitmap bitmap);

    void setImage(Uri uri);

    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setVideo(String name, Uri video);

    void setVideoVisibility(boolean visible);

    void setAudio(Uri audio, String name, Map<String, ?> extras);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void seekVideo(int seekTo);
}
