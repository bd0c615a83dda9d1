/*
 * Main screen that lists collected status files in a grid, lets the user select items and delete,
 * share or edit them from a bottom sheet, and schedules a recurring background fetch. With storage
 * permission, onCreate either restores the file list from the saved bundle or schedules
 * FetchStatusWork and starts a StatusLoadTask; without it, the permission result later triggers
 * the same schedule and load. Each non-empty load ends in onStatusesLoaded, which replaces
 * savedFiles and the adapter. savedFiles is the shared record of what is shown: it is written to
 * the bundle on save and turned back into an adapter in every onResume. Selection drives the
 * bottom sheet: any selection expands it, and clearing the selection, deleting or sharing hides
 * it.
 */
package com.obbelix.whatsappstatuscollector;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity;
import iamutkarshtiwari.github.io.ananas.editimage.ImageEditorIntentBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each StatusAdapter is given this activity, which can act as its item-click listener through
 * onItemClick.
 */
public class MainActivity extends AppCompatActivity implements StatusAdapter.OnItemClickListener {

    /**
     * Request codes that tell the permission result and the editor result apart in their
     * callbacks.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 102;
    private static final int REQUEST_EDIT_IMAGE = 103;
    /**
     * Order matters: onCreate checks only index 0, and onRequestPermissionsResult reads
     * grantResults in this same order.
     */
    private static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public BottomSheetBehavior bottomSheet;
    public DrawerLayout drawerLayout;
    public ImageButton deleteButton;
    public ImageButton shareButton;
    public ImageButton editButton;
    NavigationView navView;
    NavigationMenuListener navListener;
    ProgressBar progressBar;
    GridLayoutManager layoutManager;
    /**
     * Grid scroll state, set on save and on restore and applied in each onResume.
     */
    Parcelable listState;
    private RecyclerView statusList;
    private RelativeLayout bottomSheetView;
    private StatusAdapter statusAdapter;
    /**
     * Parcelable copy of the shown file list, null until a non-empty load or a restore from the
     * bundle.
     */
    private ArrayList<ParcelableFile> savedFiles;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Most recent load; onDestroy detaches its listener.
     */
    private StatusLoadTask loadTask;
    private SwipeRefreshLayout refreshLayout;
    private AdView adView;
    /**
     * Builds the callback for StatusLoadTask. A null or empty array keeps savedFiles and the adapter
     * as they were; the list is shown and the progress bar and refresh indicator end either way.
     */
    private StatusLoadTask.OnStatusesLoadedListener onStatusesLoadedListener() {
        return new StatusLoadTask.OnStatusesLoadedListener() {
            @Override
            public void onStatusesLoaded(File[] statuses) {
                if (statuses != null && statuses.length > 0) {
                    // A fresh list is built so the bundle copy holds exactly the files handed to
                    // the new adapter.
                    savedFiles = new ArrayList<>();
                    for (File file : statuses) {
                        savedFiles.add(new ParcelableFile(file));
                    }
                    statusAdapter = new StatusAdapter(statuses, MainActivity.this, MainActivity.this);
                    statusList.setAdapter(statusAdapter);
                }
                statusList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }
        };
    }
    /**
     * Enqueues the periodic request once under a unique name; later calls keep the one already
     * scheduled. It runs on a fresh onCreate with permission, and again after permission is granted.
     */
    private void scheduleFetchWork() {
        // FetchStatusWork repeats about every two hours, with no constraints attached.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(FetchStatusWork.class, 2, TimeUnit.HOURS).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("fetch_statuses", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    /**
     * Only an editor result flagged as edited triggers a reload; otherwise the shown list stays as
     * it is.
     */
    private void handleEditResult(Intent data) {
        boolean isImageEdited = data.getBooleanExtra("is_image_edited", false);
        if (isImageEdited) {
            loadTask = null;
            loadStatuses();
        }
    }

    /**
     * The initialization callback is empty, so the banner request goes out at once without waiting
     * for it.
     */
    private void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Any exception from the lookup, including the one for an unknown package, counts as not
     * installed; flag 0 asks for no extra package details.
     */
    private boolean isAppInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * With a rationale the Snackbar stays until OK is tapped and only then requests both
     * permissions; otherwise both are requested at once.
     */
    private void requestStoragePermission() {
        // No access to storage permission, ask for it
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[0]) || ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[1])) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Snackbar.make(drawerLayout, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQUEST_STORAGE_PERMISSION);
                        }
                    })
                    .show();

        } else {
            // Request the storage permissions
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * The sheet starts hidden, and the buttons act on statusAdapter, which must exist by the time
     * a button is tapped.
     */
    private void setupBottomSheet() {
        bottomSheetView = findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        deleteButton = findViewById(R.id.action_delete);
        shareButton = findViewById(R.id.action_share);
        editButton = findViewById(R.id.action_edit);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusAdapter.deleteSelectedFiles();
                // Keeps savedFiles a mirror of the shown list, which onResume rebuilds from.
                savedFiles = new ArrayList<>();
                for (File file : statusAdapter.getFiles()) savedFiles.add(new ParcelableFile(file));
                bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing leaves the files in place, so savedFiles needs no update here.
                statusAdapter.shareSelectedFiles();
                bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing needs exactly one selected item.
                if (statusAdapter.getSelectedCount() == 1) {

                    try {
                        // Keys of this map are adapter positions; the first non-null entry is
                        // used, and position 0 is the fallback if the loop finds none.
                        Map<Integer, Integer> selectedPositions = statusAdapter.getSelectedPositions();
                        int selectedPosition = 0;
                        for (Map.Entry<Integer, Integer> e : selectedPositions.entrySet()) {
                            if (e != null) {
                                selectedPosition = e.getKey();
                                break;
                            }
                        }

                        String filePath = statusAdapter.getFiles().get(selectedPosition).getAbsolutePath();
                        File outputFile = StatusFiles.createImageFile();
                        String outputPath = outputFile.getAbsolutePath();

                        // Videos are turned away here, so only images reach the editor.
                        if (!statusAdapter.isImageFile(filePath)) {
                            Toast.makeText(MainActivity.this, R.string.cannot_edit_videos, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The editor reads filePath and is given outputPath for the edited copy;
                        // every feature listed below is switched on and portrait orientation is
                        // forced.
                        ImageEditorIntentBuilder builder = new ImageEditorIntentBuilder(MainActivity.this, filePath, outputPath);
                        builder.withAddText();
                        builder.withPaintFeature();
                        builder.withFilterFeature();
                        builder.withRotateFeature();
                        builder.withCropFeature();
                        builder.withBrightnessFeature();
                        builder.withSaturationFeature();
                        builder.withBeautyFeature();
                        builder.withStickerFeature();
                        builder.forcePortrait(true);

                        Intent intent = builder.build();
                        // The editor's result comes back through onActivityResult under
                        // REQUEST_EDIT_IMAGE.
                        EditImageActivity.start(MainActivity.this, intent, REQUEST_EDIT_IMAGE);

                    } catch (Exception e) {
                        Log.e("Demo App", "Cannot open the image editor", e);
                        Toast.makeText(MainActivity.this, R.string.cannot_open_editor, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached with zero or several items selected.
                    Toast.makeText(MainActivity.this, R.string.cannot_edit_lots_images, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A swipe shows progress, hides the list and reloads. The indicator is cleared in
     * onStatusesLoaded.
     */
    private void setupRefresh() {
        refreshLayout = findViewById(R.id.refreshList);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                progressBar.setVisibility(View.VISIBLE);
                statusList.setVisibility(View.INVISIBLE);
                loadStatuses();
            }
        });

    }

    /**
     * The column count comes from GridUtils; the layout manager is kept in a field because the
     * scroll state is saved and restored through it.
     */
    private void setupRecycler() {
        statusList = findViewById(R.id.statuses_list);
        statusList.setHasFixedSize(true);
        statusList.setItemAnimator(new DefaultItemAnimator());
        int columns = GridUtils.columnCount(getApplicationContext());
        layoutManager = new GridLayoutManager(MainActivity.this, columns);
        statusList.setLayoutManager(layoutManager);

        // Refresh is allowed only when findFirstCompletelyVisibleItemPosition() returns 0, at the
        // top of the list. Any other value, or a missing layout manager, disables it. Before the
        // first scroll, refreshLayout keeps its default state.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The manager is read from the view, not the field, so the null check covers a
                // view that has none.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                boolean enable = false;
                if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    // top of list
                    enable = true;
                }
                refreshLayout.setEnabled(enable);
            }
        };
        statusList.addOnScrollListener(scrollListener);

    }

    /**
     * Each call starts a new StatusLoadTask with a fresh listener. The list stays hidden until
     * onStatusesLoaded runs. statusList and progressBar must already be set.
     */
    private void loadStatuses() {
        // GONE here, while a swipe refresh sets INVISIBLE first; either way onStatusesLoaded makes
        // the list visible again.
        statusList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new StatusLoadTask(this);
        loadTask.setListener(onStatusesLoadedListener());
        loadTask.execute();
    }

    protected void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);
        navListener = new NavigationMenuListener(this, false);
        // Raises the navigation view above its siblings so it is drawn on top and receives touches
        // first.
        navView.bringToFront();
        navView.setNavigationItemSelectedListener(navListener);
    }

    /**
     * The sheet follows the selection count: for example, deselecting the only selected item
     * brings the count to 0 and hides it.
     */
    public void toggleSelection(int position) {
        statusAdapter.toggleSelection(position);
        if (statusAdapter.getSelectedCount() > 0) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * The position is not used; a click only makes sure the sheet is expanded.
     */
    @Override
    public void onItemClick(int position) {
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, and any other request code, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EDIT_IMAGE:
                    handleEditResult(data);
                    break;
            }
        }
    }

    /**
     * Back closes the drawer first, then clears a selection and hides the sheet, and only after
     * that leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (statusAdapter != null && statusAdapter.getSelectedCount() > 0) {
            statusAdapter.clearSelection();
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The drawer is set up first because the permission Snackbars attach to drawerLayout.
        setupDrawer();

        initAds();

        // progressBar and statusList must be set before loadStatuses can run below.
        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);
        setupBottomSheet();
        setupRecycler();

        // Only the write permission is checked here.
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();

        } else {
            // A missing WhatsApp install only shows a warning; loading still goes ahead.
            if (!isAppInstalled("com.whatsapp", getPackageManager())) {
                Toast.makeText(this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
            }

            // After recreation a saved list comes from the bundle instead of a reload, and no work
            // is scheduled again. onResume builds the adapter from savedFiles. A list that was
            // still loading was saved as null, so it is loaded again.
            if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("saved_list") != null) {
                savedFiles = savedInstanceState.getParcelableArrayList("saved_list");
            } else {
                scheduleFetchWork();
                loadStatuses();
            }
        }
        // refreshLayout is assigned only here, after the first load has started, so
        // onStatusesLoaded depends on that load finishing after onCreate returns.
        setupRefresh();
    }

    /**
     * Detaching the listener keeps a task that finishes after destruction from touching this
     * activity's views.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permissions must be granted; the length check also covers the empty result of a
        // cancelled request.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Received permission result for storage permission.
            // Check if both storage permissions have been granted
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // storage permission has been granted, continue
                Snackbar.make(drawerLayout, R.string.permission_available_storage, Snackbar.LENGTH_SHORT).show();
                scheduleFetchWork();
                loadStatuses();
            } else {
                // storage permission was NOT granted.
                Snackbar.make(drawerLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This runs after onCreate and before onResume, so listState is ready for the restore there.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_list_state");
        }
    }

    /**
     * listState is not cleared after use, so each later resume applies the last saved scroll state
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
        // The adapter is rebuilt on every resume, even when nothing changed; for example, three
        // saved paths become a File[3] in the same order.
        if (savedFiles != null && savedFiles.size() > 0) {
            File[] files = new File[savedFiles.size()];
            for (int i = 0; i < savedFiles.size(); i++) {
                files[i] = new File(savedFiles.get(i).path);
            }
            statusAdapter = new StatusAdapter(files, MainActivity.this, MainActivity.this);
            statusList.setAdapter(statusAdapter);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the list of files
        savedInstanceState.putParcelableArrayList("saved_list", savedFiles);
        // Also kept in the field, so a resume without recreation applies it again.
        listState = layoutManager.onSaveInstanceState();
        savedInstanceState.putParcelable("recycler_list_state", listState);
        // call this last
        super.onSaveInstanceState(savedInstanceState);
    }
}
