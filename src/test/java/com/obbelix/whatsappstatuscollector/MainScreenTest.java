/*
 * Checks MainActivity's main screen end to end: what the grid shows after launch, the storage
 * permission flow and its snackbars, selection and the back button, pull to refresh, and state
 * kept across recreation. Files are placed with Screens before launch, and launch waits for the
 * loading thread and WorkManager so every assert sees a settled screen. Most checks read the
 * adapter's file list and laid-out rows rather than drawn pixels. Each test starts from reset,
 * with empty folders and no work queued.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static int typeIcon(View item) {
        // Returns the drawable resource the row's type icon was built from, which tells the image
        // icon from the video icon.
        return shadowOf(((ImageView) item.findViewById(R.id.status_type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsCollectedStatusesNewestFirst() throws Exception {
        status("photo.jpg");
        status("clip.mp4");
        // A file already in the saved folder, dated a day back, must sort after the two statuses
        // copied at launch.
        write(new File(savedDir(), "yesterday.jpg")).setLastModified(System.currentTimeMillis() - 86_400_000L);
        MainActivity activity = launch(true).get();

        List<String> shown = shown(activity);
        // Both new copies carry nearly the same time, so only which two come first is checked, not
        // their order.
        assertEquals(Arrays.asList("clip.mp4", "photo.jpg"), shown.subList(0, 2).stream().sorted().collect(Collectors.toList()));
        assertEquals("yesterday.jpg", shown.get(2));
        // Every listed file must be the copy in the saved folder, never the WhatsApp original.
        for (File file : adapter(activity).getFiles()) assertEquals(savedDir(), file.getParentFile());
        // The span count must match GridUtils' column count for this test screen, which is two.
        assertEquals(2, activity.layoutManager.getSpanCount());
        assertNotNull(((ImageView) item(activity, "photo.jpg").findViewById(R.id.icon_profile)).getDrawable());
        assertEquals(R.drawable.ic_image, typeIcon(item(activity, "photo.jpg")));
        assertEquals(R.drawable.ic_video, typeIcon(item(activity, "clip.mp4")));
        // No package named com.whatsapp is installed in this test, so launch shows the
        // not-installed toast.
        assertEquals(activity.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag(FetchStatusWork.class.getName()).get().size());
        launch(true);
        // A second launch must not add another work item under the fetch's tag.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag(FetchStatusWork.class.getName()).get().size());
    }

    @Test
    public void noToastWhenWhatsAppIsInstalled() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        launch(true);
        // getLatestToast returns null only when no toast was shown at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void permissionRefusedLoadsNothingAndGrantedLoads() throws Exception {
        status("photo.jpg");
        MainActivity refused = launch(false).get();
        // Without a grant, launch requests both storage permissions in STORAGE's order.
        assertArrayEquals(STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions);
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        finishLoads();
        assertEquals(refused.getString(R.string.permissions_not_granted), snackbar(refused));
        // After a refusal the grid has no adapter at all, which shown turns into an empty list.
        assertNull(adapter(refused));

        MainActivity granted = launch(false).get();
        granted.onRequestPermissionsResult(shadowOf(granted).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        finishLoads();
        assertEquals(granted.getString(R.string.permission_available_storage), snackbar(granted));
        assertEquals(Arrays.asList("photo.jpg"), shown(granted));
        // A grant in the result both loads the grid and enqueues the fetch.
        assertEquals(1, WorkManager.getInstance(granted).getWorkInfosByTag(FetchStatusWork.class.getName()).get().size());
    }

    @Test
    public void rationaleSnackbarAsksAgainOnOk() throws Exception {
        // Robolectric now reports that a rationale should be shown, so the screen must explain
        // first and request nothing until the snackbar's action is tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        MainActivity activity = launch(false).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.permission_storage_rationale), snackbar(activity));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void selectionByLongPressAndTapAndBack() throws Exception {
        status("a.jpg");
        status("b.jpg");
        MainActivity activity = launch(true).get();

        item(activity, "a.jpg").performLongClick();
        idle();
        View a = item(activity, "a.jpg");
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_checked).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.status_type).getVisibility());
        // After a long press the row shows its check mark in place of the type icon, and the
        // bottom sheet expands.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.bottomSheet.getState());

        item(activity, "b.jpg").performClick();
        idle();
        assertEquals(2, adapter(activity).getSelectedCount());
        // A second tap on a selected row deselects it.
        item(activity, "b.jpg").performClick();
        idle();
        assertEquals(1, adapter(activity).getSelectedCount());
        // Taps while selecting must never open a file.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back first closes an open drawer and leaves the selection as it is.
        assertEquals(1, adapter(activity).getSelectedCount());
        activity.onBackPressed();
        idle();
        assertEquals(0, adapter(activity).getSelectedCount());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheet.getState());
        // The second back clears the selection and hides the sheet; only a third back finishes the
        // activity.
        assertEquals(View.INVISIBLE, item(activity, "a.jpg").findViewById(R.id.status_checked).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeDownReloadsTheList() throws Exception {
        status("a.jpg");
        MainActivity activity = launch(true).get();
        // The status written after launch stays out of the grid until a refresh.
        status("b.jpg");
        assertEquals(Arrays.asList("a.jpg"), shown(activity));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshList);
        // swipeDown skips the layout's gesture and calls only the listener, so the spinner seen
        // next must have been turned on by the screen itself.
        swipeDown(refresh);
        assertTrue(refresh.isRefreshing());
        finishLoads();
        assertEquals(2, shown(activity).size());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void emptyFolderEndsProgressAndRefresh() throws Exception {
        // With no statuses at all, the load must still hide the progress bar, show the grid and
        // stop the spinner.
        MainActivity activity = launch(true).get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshList);
        swipeDown(refresh);
        finishLoads();
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, grid(activity).getVisibility());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void refreshIsEnabledOnlyAtTheTopOfTheList() throws Exception {
        // Twelve statuses give enough rows that the grid can scroll.
        for (int i = 0; i < 12; i++) status("s" + i + ".jpg");
        MainActivity activity = launch(true).get();
        View refresh = activity.findViewById(R.id.refreshList);
        grid(activity).scrollBy(0, 300);
        idle();
        // Refresh is off once the grid is scrolled down, and on again back at the top.
        assertFalse(refresh.isEnabled());
        grid(activity).scrollBy(0, -300);
        idle();
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void recreationRestoresListAndScrollWithoutReload() throws Exception {
        for (int i = 0; i < 12; i++) status("s" + i + ".jpg");
        ActivityController<MainActivity> controller = launch(true);
        grid(controller.get()).scrollToPosition(11);
        idle();
        int first = controller.get().layoutManager.findFirstVisibleItemPosition();
        assertTrue(first > 0);
        List<String> before = shown(controller.get());
        status("late.jpg");

        // late.jpg was written before the recreate, so its absence shows that the grid came from
        // saved state and not from a new load.
        MainActivity activity = controller.recreate().get();
        finishLoads();
        assertEquals(before, shown(activity));
        assertEquals(first, activity.layoutManager.findFirstVisibleItemPosition());
    }

    @Test
    public void recreationBeforeTheFirstLoadEndsLoadsAgain() throws Exception {
        status("a.jpg");
        CountDownLatch hold = new CountDownLatch(1);
        // A task that waits on the latch holds AsyncTask's serial executor, so the first load
        // cannot run before the activity is recreated.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        hold.countDown();
        finishLoads();
        // Once the latch is released the recreated screen must have loaded by itself, since no
        // saved list existed.
        assertEquals(Arrays.asList("a.jpg"), shown(activity));
    }
}
