/*
 * Helpers shared by every screen test, imported statically. reset clears both storage folders and
 * WorkManager's state; status and write create files; launch starts MainActivity and waits for
 * both the AsyncTask loader and WorkManager. finishLoads, finishWork, idle and frames advance
 * those threads and the main looper so that asserts see settled state, and the remaining helpers
 * read the grid and the snackbar. Tests call reset before launch, since finishWork needs a started
 * WorkManager.
 */
package com.obbelix.whatsappstatuscollector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the screen tests: the storage folders, the permission, the manifest's
 * providers, the launcher and the threads that the app hands work to.
 */
final class Screens {
    /**
     * Granted or denied together; the order matters, since tests compare it with the permissions
     * the screen requests.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Screens() {
    }

    /** StatusFiles fixes its folders once, so the storage root is read from it. */
    static File root() {
        // Two getParentFile calls step up from the saved folder to the root that also holds the
        // WhatsApp folder.
        return new File(StatusFiles.PUBLIC_STATUSES_PATH).getParentFile().getParentFile();
    }

    static File whatsAppDir() {
        return new File(root(), "WhatsApp/Media/.Statuses");
    }

    static File savedDir() {
        return new File(StatusFiles.PUBLIC_STATUSES_PATH);
    }

    /** Empties both folders and, once per run, starts the providers that the manifest declares. */
    static void reset() throws Exception {
        delete(new File(root(), "WhatsApp"));
        delete(new File(root(), "WSC Status Collector"));
        // Both trees go entirely; only the WhatsApp statuses folder is recreated, so the app finds
        // it present and empty.
        whatsAppDir().mkdirs();
        // Android names the app's process after its package where the manifest names none, and
        // WorkManager runs work only in that process.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // A new process holds no snackbar of an earlier test; that one's timeout was dropped with
        // the looper, and a snackbar waiting behind it is held only weakly.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // The first reset starts androidx startup's provider, which brings WorkManager up.
        if (WorkManagerImpl.getInstance() == null) {
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        } else {
            WorkManagerImpl.getInstance().cancelAllWork();
            WorkManagerImpl.getInstance().pruneWork();
            // Later resets reuse that instance: all work is cancelled and pruned, and the
            // cancellations are run to their end so no job of an earlier test fires.
            finishWork();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion; a
        // failed delete goes unnoticed.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** A new status as WhatsApp leaves it: a small JPEG, or a few bytes for any other name. */
    static File status(String name) throws IOException {
        return write(new File(whatsAppDir(), name));
    }

    static File write(File file) throws IOException {
        // Parent folders are created first, so a file can go into a folder that reset removed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (file.getName().endsWith(".jpg")) {
                Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                // A .jpg name gets a real 8 by 8 JPEG; any other name gets four fixed bytes.
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[]{0, 0, 0, 24});
            }
        }
        return file;
    }

    /** Starts MainActivity from the manifest's launcher intent, with or without the permission. */
    static ActivityController<MainActivity> launch(boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is set on the application before the activity is built, so the check at
        // start sees it.
        if (granted) shadowOf(app).grantPermissions(STORAGE);
        else shadowOf(app).denyPermissions(STORAGE);
        // The same intent a launcher sends, read from the manifest for this package.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Loads finish before work, so the main-thread results of the load come first.
        finishLoads();
        finishWork();
        return controller;
    }

    /** Waits for the AsyncTask thread, then runs what it posted back to the main thread. */
    static void finishLoads() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // The serial executor runs one task at a time in order, so once the empty marker has run
        // every load queued before it has ended; a hang fails after 30 seconds.
        marker.get(30, TimeUnit.SECONDS);
        // Delivers what those loads posted back to the main thread.
        idle();
    }

    /** Runs the main looper, and WorkManager's threads, until no work is running. */
    static void finishWork() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        int quiet = 0;
        // Three quiet passes in a row end the loop, since finished work can queue more; the loop
        // also gives up after 30 seconds without failing.
        while (quiet < 3 && System.nanoTime() < end) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            workManager.getWorkTaskExecutor().getSerialTaskExecutor().execute(marker);
            // Like finishLoads' marker, this one waits out every task already on WorkManager's
            // serial executor.
            marker.get(30, TimeUnit.SECONDS);
            idle();
            // Any running work resets the count to 0.
            quiet = workManager.getProcessor().hasWork() ? 0 : quiet + 1;
            // A short pause between passes lets worker threads take up what the last pass started.
            Thread.sleep(10);
        }
    }

    /**
     * Lets two hours pass, and then runs WorkManager's jobs as JobScheduler does when they are due.
     * WorkManager reads the JVM's real clock, so its work is dated back by as much instead.
     */
    static void passTwoHours() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        WorkSpecDao workSpecs = workManager.getWorkDatabase().workSpecDao();
        FutureTask<Void> shift = new FutureTask<>(() -> {
            // At most 100 schedulable work specs are read and each is dated two hours earlier,
            // inside WorkManager's own serial executor so the change keeps order with its database
            // tasks.
            for (WorkSpec work : workSpecs.getAllEligibleWorkSpecsForScheduling(100)) {
                workSpecs.setLastEnqueuedTime(work.id, work.lastEnqueueTime - TimeUnit.HOURS.toMillis(2));
            }
            return null;
        });
        workManager.getWorkTaskExecutor().getSerialTaskExecutor().execute(shift);
        shift.get(30, TimeUnit.SECONDS);
        // The main looper's clock moves on by the same two hours, running main-thread tasks due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));

        SystemJobService service = Robolectric.setupService(SystemJobService.class);
        for (JobInfo job : workManager.getApplicationContext().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // Nothing runs pending jobs on its own here, so each is started through
            // SystemJobService with parameters carrying only its id and extras.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
        // The started work runs on WorkManager's threads, so it is waited out like any other.
        finishWork();
    }

    /** Lets animations, such as the bottom sheet's and the drawer's, run to their end. */
    static void idle() {
        // The main looper is paused; this moves its clock on by one second and runs every task due
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws frames for a second, as the screen would, so that drawn animations (the drawer's) end. */
    static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The canvas matches the decor view's size; 60 frames of 17 ms cover about one second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            // What ViewRootImpl sets before it draws a frame; view animations read it.
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            // Drawing is what advances the drawer's animation, so each frame must really be drawn.
            screen.draw(canvas);
        }
    }

    /** What the layout does at the end of a swipe down: it calls the listener that the screen set. */
    static void swipeDown(SwipeRefreshLayout refresh) {
        // Read by reflection because the layout keeps the listener in a private field.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
    }

    static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.statuses_list);
    }

    static StatusAdapter adapter(MainActivity activity) {
        // Null until the screen sets an adapter, as after a refused permission.
        return (StatusAdapter) grid(activity).getAdapter();
    }

    /** The names that the grid shows, in its order. */
    static List<String> shown(MainActivity activity) {
        List<String> names = new ArrayList<>();
        StatusAdapter adapter = adapter(activity);
        // A missing adapter gives an empty list rather than an exception.
        if (adapter != null) for (File file : adapter.getFiles()) names.add(file.getName());
        return names;
    }

    /** The grid's row for the file of that name, laid out as the user sees it. */
    static View item(MainActivity activity, String name) {
        int position = shown(activity).indexOf(name);
        // Only a row on screen has a view holder, so the grid scrolls to it and idles for layout
        // first; the name must be among those shown.
        grid(activity).scrollToPosition(position);
        idle();
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the snackbar that the screen shows, or null. */
    static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar view is in the activity's hierarchy.
        return text == null ? null : text.getText().toString();
    }
}
