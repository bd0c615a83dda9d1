/*
 * Tests StatusFiles.collectStatuses directly against the application context, with no screen. The
 * first test checks which names it copies from the WhatsApp folder, the second the order of what
 * it returns, which mixes new copies with files already saved.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that every collection, on screen or in the background, rests on. */
@RunWith(RobolectricTestRunner.class)
public class StatusFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Keeps the array's order, so the asserts check order as well.
     */
    private static List<String> names(File[] files) {
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        return names;
    }

    @Test
    public void skipsHiddenFoldersNomediaAndDeletedNames() throws Exception {
        status("keep.jpg");
        status(".hidden.jpg");
        status("status.NoMedia.mp4");
        status("gone.jpg");
        new File(whatsAppDir(), "folder").mkdirs();
        // Puts gone.jpg in the list stored under the deleted-names key.
        new DeletedFilesStore(context).saveList(new ArrayList<>(Arrays.asList("gone.jpg")), "DELETED_FILES_NAMES");

        assertEquals(Arrays.asList("keep.jpg"), names(new StatusFiles(context).collectStatuses()));
        // A dot-prefixed name, a name holding NoMedia, a folder and a deleted name are neither
        // returned nor copied.
        assertEquals(Arrays.asList("keep.jpg"), Arrays.asList(savedDir().list()));
    }

    @Test
    public void listsNewestFirstAndKeepsEarlierCopies() throws Exception {
        long now = System.currentTimeMillis();
        write(new File(savedDir(), "older.jpg")).setLastModified(now - 3 * 86_400_000L);
        // Copies already saved three days and one day back stay, and sort after the new copy.
        write(new File(savedDir(), "old.mp4")).setLastModified(now - 86_400_000L);
        status("new.jpg");

        assertEquals(Arrays.asList("new.jpg", "old.mp4", "older.jpg"), names(new StatusFiles(context).collectStatuses()));
    }
}
