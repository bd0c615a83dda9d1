/*
 * Drives MainActivity by tapping saved statuses and checks the viewer screens those taps start.
 * setUp uses the statically imported Screens helpers to create three status files and launch the
 * activity. tap() clicks one item, reads the start request that Robolectric recorded and checks
 * its target class and file_path extra. Each viewer test then builds that viewer from the same
 * Intent and works its views and listeners directly.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

/** A tap on an item with nothing selected opens the viewer for its type. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        // The three names cover an image, a video and a file with neither extension, so each test
        // can reach one branch of the tap handling.
        status("photo.jpg");
        status("clip.mp4");
        status("notes.txt");
        activity = launch(true).get();
    }

    private Intent tap(String name, Class<?> viewer) {
        item(activity, name).performClick();
        // The shadow gives the next recorded start request and drops it from its queue, or null
        // when nothing was started, which is what tapOnOtherFileOpensNothing relies on.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(viewer.getName(), intent.getComponent().getClassName());
        // The expected path is the item's name resolved under savedDir(), so the viewer always
        // gets an absolute path and not a bare file name.
        assertEquals(new File(savedDir(), name).getAbsolutePath(), intent.getStringExtra("file_path"));
        return intent;
    }

    private static void tapScreen(View view) {
        // Only an ACTION_UP at (10, 10) is sent, with no ACTION_DOWN before it, so the player's
        // touch handling must react to the up event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static int background(View view) {
        // This compares resource ids rather than Drawable objects, so the asserts below check
        // against R.drawable values.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void tapOnImageShowsItZoomable() {
        Intent intent = tap("photo.jpg", ImageViewActivity.class);
        WebView web = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get().findViewById(R.id.imageView);
        assertEquals("file:///" + intent.getStringExtra("file_path"), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertFalse(web.getSettings().getDisplayZoomControls());
    }

    @Test
    public void tapOnOtherFileOpensNothing() {
        item(activity, "notes.txt").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapOnVideoPlaysItAndTapsPauseAndResume() {
        Intent intent = tap("clip.mp4", VideoViewActivity.class);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        View button = player.findViewById(R.id.btn_resume);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(intent.getStringExtra("file_path"), shadow.getVideoPath());
        assertTrue(video.isPlaying());

        // Seeking to 1200 before the pause gives the resume check a nonzero position to restore.
        video.seekTo(1200);
        tapScreen(video);
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.ic_pause, background(button));

        // The position is moved to 0 before the resume tap. Reading 1200 afterwards proves the
        // player restores the position it stored at pause, not the current one.
        video.seekTo(0);
        tapScreen(video);
        assertTrue(video.isPlaying());
        assertEquals(1200, video.getCurrentPosition());
        assertEquals(R.drawable.ic_play, background(button));
        assertEquals(View.VISIBLE, button.getVisibility());
        // Advancing the main looper by 800 ms must be enough for the delayed hide of the resume
        // button to run.
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.INVISIBLE, button.getVisibility());

        // The completion listener is called by hand with a null player, and the activity is
        // expected to finish.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoErrorClosesAndRotationResumesFromSavedPosition() {
        Intent intent = tap("clip.mp4", VideoViewActivity.class);
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        ((VideoView) controller.get().findViewById(R.id.videoView)).seekTo(3400);
        // recreate() rebuilds the activity the way a rotation does, so the 3400 ms position has to
        // come back through saved instance state, and playback must restart.
        VideoView rotated = controller.recreate().get().findViewById(R.id.videoView);
        assertEquals(3400, rotated.getCurrentPosition());
        assertTrue(rotated.isPlaying());

        // The error callback is called directly with what 1 and extra 0, and any error is expected
        // to close the viewer.
        shadowOf(rotated).getOnErrorListener().onError(null, 1, 0);
        assertTrue(controller.get().isFinishing());
    }
}
