/*
 * Exercises delete, share and edit on statuses chosen in the grid. Every test starts from a
 * granted launch that copied two JPEGs and one video into the saved folder. select long-presses
 * the first name to start selecting and taps the rest to add them, idling after each so the bottom
 * sheet settles. Results are read from the saved folder, the adapter's list and the intents
 * Robolectric records, including the editor's result fed back by hand.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The bottom sheet's actions on the selected statuses: delete, share and edit. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        status("a.jpg");
        status("b.jpg");
        status("clip.mp4");
        controller = launch(true);
        activity = controller.get();
    }

    private void select(String... names) {
        // A long press starts selection; after that a tap is enough to add a row.
        item(activity, names[0]).performLongClick();
        idle();
        for (int i = 1; i < names.length; i++) {
            item(activity, names[i]).performClick();
            idle();
        }
    }

    @Test
    public void deleteRemovesFilesFromDiskAndGridForGood() throws Exception {
        select("a.jpg", "clip.mp4");
        activity.deleteButton.performClick();
        idle();

        assertFalse(new File(savedDir(), "a.jpg").exists());
        assertFalse(new File(savedDir(), "clip.mp4").exists());
        assertEquals(Collections.singletonList("b.jpg"), shown(activity));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheet.getState());
        // Pausing and resuming must not bring the deleted files back into the grid.
        controller.pause().resume();
        assertEquals(Collections.singletonList("b.jpg"), shown(activity));

        // a.jpg and clip.mp4 still exist in the WhatsApp folder, so a fresh collection must skip
        // them for the deletion to last.
        new StatusFiles(activity).collectStatuses();
        assertEquals(Collections.singletonList("b.jpg"), Arrays.asList(savedDir().list()));
    }

    @Test
    public void shareSendsSelectedFilesToChooser() throws Exception {
        select("a.jpg", "b.jpg");
        activity.shareButton.performClick();
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(new File(savedDir(), "a.jpg")), Uri.fromFile(new File(savedDir(), "b.jpg"))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).stream().sorted().collect(java.util.stream.Collectors.toList()));
        // Sharing ends the selection.
        assertEquals(0, adapter(activity).getSelectedCount());
    }

    @Test
    public void editOneImageReloadsWithEditorOutput() throws Exception {
        select("a.jpg");
        activity.editButton.performClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditImageActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(new File(savedDir(), "a.jpg").getAbsolutePath(), request.intent.getStringExtra("source_path"));
        File output = new File(request.intent.getStringExtra("output_path"));
        assertEquals(savedDir(), output.getParentFile());
        // The output is a new file in the saved folder, named WSC_ then digits then .jpg, so the
        // source is never overwritten.
        assertTrue(output.getName().matches("WSC_\\d+\\.jpg"));

        Activity editor = Robolectric.buildActivity(EditImageActivity.class, request.intent).setup().get();
        // Runs the real editor with the request and hands its result code and intent back to
        // MainActivity, as Android would once the editor finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The reload after the result runs on the AsyncTask thread, so finishLoads waits for it
        // before the grid is read.
        finishLoads();
        assertTrue(shown(activity).contains(output.getName()));
        // Three statuses plus the edited copy make four; the source stays in the list.
        assertEquals(4, shown(activity).size());
    }

    @Test
    public void editRefusesVideosAndSeveralFiles() throws Exception {
        select("clip.mp4");
        activity.editButton.performClick();
        // A single selected video is refused with a toast.
        assertEquals(activity.getString(R.string.cannot_edit_videos), ShadowToast.getTextOfLatestToast());

        item(activity, "a.jpg").performClick();
        idle();
        activity.editButton.performClick();
        assertEquals(activity.getString(R.string.cannot_edit_lots_images), ShadowToast.getTextOfLatestToast());
        // Adding a.jpg gives two selected files, refused for being several; neither refusal may
        // start the editor.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
