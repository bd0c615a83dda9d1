/*
 * Checks that the periodic background fetch copies a status that arrives after launch, once two
 * hours of scheduled time have passed.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FetchStatusWorkTest {

    @Test
    public void periodicFetchCollectsStatusesThatArriveLater() throws Exception {
        reset();
        status("first.jpg");
        launch(true);
        finishWork();
        status("later.jpg");
        // finishWork already ran every job that was due, so a status written afterwards waits for
        // the next period.
        assertFalse(new File(savedDir(), "later.jpg").exists());

        passTwoHours();
        assertTrue(new File(savedDir(), "later.jpg").exists());
    }
}
