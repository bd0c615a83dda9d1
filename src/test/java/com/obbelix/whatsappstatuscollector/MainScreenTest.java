package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static int typeIcon(View item) {
        return shadowOf(((ImageView) item.findViewById(R.id.status_type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsCollectedStatusesNewestFirst() throws Exception {
        status("photo.jpg");
        status("clip.mp4");
        MainActivity activity = launch(true).get();

        List<String> shown = shown(activity);
        assertEquals(Arrays.asList("clip.mp4", "photo.jpg"), shown.stream().sorted().collect(java.util.stream.Collectors.toList()));
        List<File> files = adapter(activity).getFiles();
        for (File file : files) assertEquals(savedDir(), file.getParentFile());
        assertTrue(files.get(0).lastModified() >= files.get(1).lastModified());
        assertEquals(R.drawable.ic_image, typeIcon(item(activity, "photo.jpg")));
        assertEquals(R.drawable.ic_video, typeIcon(item(activity, "clip.mp4")));
        assertEquals(activity.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag(FetchStatusWork.class.getName()).get().size());
    }

    @Test
    public void noToastWhenWhatsAppIsInstalled() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        launch(true);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void permissionRefusedLoadsNothingAndGrantedLoads() throws Exception {
        status("photo.jpg");
        MainActivity refused = launch(false).get();
        assertArrayEquals(STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions);
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        finishLoads();
        assertEquals(refused.getString(R.string.permissions_not_granted), snackbar(refused));
        assertNull(adapter(refused));

        MainActivity granted = launch(false).get();
        granted.onRequestPermissionsResult(shadowOf(granted).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        finishLoads();
        assertEquals(granted.getString(R.string.permission_available_storage), snackbar(granted));
        assertEquals(Arrays.asList("photo.jpg"), shown(granted));
        List<WorkInfo> work = WorkManager.getInstance(granted).getWorkInfosByTag(FetchStatusWork.class.getName()).get();
        assertEquals(1, work.size());
    }

    @Test
    public void rationaleSnackbarAsksAgainOnOk() throws Exception {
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
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.bottomSheet.getState());

        item(activity, "b.jpg").performClick();
        idle();
        assertEquals(2, adapter(activity).getSelectedCount());
        item(activity, "b.jpg").performClick();
        idle();
        assertEquals(1, adapter(activity).getSelectedCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.drawerLayout.openDrawer(androidx.core.view.GravityCompat.START, false);
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START));
        assertEquals(1, adapter(activity).getSelectedCount());
        activity.onBackPressed();
        idle();
        assertEquals(0, adapter(activity).getSelectedCount());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheet.getState());
        assertEquals(View.INVISIBLE, item(activity, "a.jpg").findViewById(R.id.status_checked).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
    @Test
    public void swipeDownReloadsTheList() throws Exception {
        status("a.jpg");
        MainActivity activity = launch(true).get();
        status("b.jpg");
        assertEquals(Arrays.asList("a.jpg"), shown(activity));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshList);
        // What the layout does at the end of a swipe down: it calls the listener that the screen set.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(refresh.isRefreshing());
        finishLoads();
        assertEquals(2, shown(activity).size());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void refreshOnlyAtTopAndRecreationKeepsListAndScroll() throws Exception {
        for (int i = 0; i < 12; i++) status("s" + i + ".jpg");
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        View refresh = activity.findViewById(R.id.refreshList);
        grid(activity).scrollBy(0, 300);
        idle();
        assertFalse(refresh.isEnabled());
        grid(activity).scrollBy(0, -300);
        idle();
        assertTrue(refresh.isEnabled());

        grid(activity).scrollToPosition(11);
        idle();
        androidx.recyclerview.widget.GridLayoutManager layout = activity.layoutManager;
        int first = layout.findFirstVisibleItemPosition();
        assertTrue(first > 0);
        List<String> before = shown(activity);
        status("late.jpg");

        activity = controller.recreate().get();
        finishLoads();
        assertEquals(before, shown(activity));
        assertEquals(first, activity.layoutManager.findFirstVisibleItemPosition());
    }
}
