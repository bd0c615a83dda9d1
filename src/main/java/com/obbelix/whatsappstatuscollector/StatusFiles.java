/*
 * Copies statuses from the source status folder into the app's own Statuses folder, then returns
 * that folder's visible files, newest first. Hidden files, .nomedia entries, subfolders and names
 * recorded through DeletedFilesStore are not copied, so files the user deleted stay gone. The
 * static helpers resolve the same saved folder for new files such as captured images.
 */
package com.obbelix.whatsappstatuscollector;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.CheckResult;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class StatusFiles {
    private static final String WHATSAPP_STATUSES_PATH = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses";
    private static final String WSC_ROOT_PATH = Environment.getExternalStorageDirectory().toString() + "/WSC Status Collector";
    private static final String SAVED_STATUSES_PATH = WSC_ROOT_PATH + "/Statuses";
    public static final String PUBLIC_STATUSES_PATH = WSC_ROOT_PATH + "/Statuses";
    private WeakReference<Context> contextRef;

    /**
     * Copies the whole source in one transferFrom call and truncates any existing destination.
     * Both channels are closed in finally, whether or not the copy succeeds.
     */
    private static void copyFile(String srcPath, String dstPath) throws IOException {
        File from = new File(srcPath);
        File to = new File(dstPath);
        FileChannel inputChannel = null;
        FileChannel destinationChannel = null;
        try {
            inputChannel = new FileInputStream(from).getChannel();
            destinationChannel = new FileOutputStream(to).getChannel();
            destinationChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (destinationChannel != null) destinationChannel.close();
        }
    }

    //Verify if the writing to the disk shouldn't be moved on another thread
    @CheckResult
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getSavedDir() {
        File savedDir = new File(PUBLIC_STATUSES_PATH);
        if (savedDir.isDirectory()) return savedDir;
        // A plain file occupying the path is deleted so that the directory can be created. If
        // mkdirs still fails, the storage root is used instead.
        if (savedDir.isFile()) savedDir.delete();
        return savedDir.mkdirs() ? savedDir : Environment.getExternalStorageDirectory();
    }

    @CheckResult
    public static File createImageFile() {
        // The name uses the current time in milliseconds, so at 12345 ms the file would be
        // WSC_12345.jpg.
        return getSavedFile("WSC_" + System.currentTimeMillis() + ".jpg");
    }

    @CheckResult
    public static File getSavedFile(String filename) {
        File dir = StatusFiles.getSavedDir();
        // Returns null when the chosen directory does not exist, so callers must check for null
        // before writing.
        return dir != null && dir.exists() ? new File(dir, filename) : null;
    }

    private DeletedFilesStore store;

    public StatusFiles(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.store = new DeletedFilesStore(contextRef.get());
    }

    private void sortByLastModified(File[] files) {
        // Sorts newest first, so files modified at 9 and at 5 come out as 9 then 5. Equal times
        // compare as 0 and keep their order, because the object sort is stable.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                    return -1;
                } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                    return +1;
                } else {
                    return 0;
                }
            }
        });
    }

    @CheckResult
    public File[] collectStatuses() {
        File statuses = new File(WHATSAPP_STATUSES_PATH);
        File savedStatuses = new File(SAVED_STATUSES_PATH);
        if (statuses.exists()) {
            File[] files = statuses.listFiles();
            if (files != null && files.length > 0) {
                // A failed mkdirs is only logged, and the copies below then fail one by one and
                // have their stack traces printed.
                if (!savedStatuses.exists() && !savedStatuses.mkdirs())
                    Log.e("FileUtils", "doInBackground: cannot create the destination folder ");
                int i = 0;
                ArrayList<String> deletedFiles = store.loadList("DELETED_FILES_NAMES");
                while (i < files.length) {
                    // File.delete removes only empty directories, so a non-empty subfolder stays
                    // in place and the check below skips it.
                    if (files[i].isDirectory()) files[i].delete();
                    if (!files[i].isHidden() && !files[i].isDirectory() && !files[i].getName().toLowerCase().contains(".nomedia")) {
                        // A null or empty deleted list means every eligible file is copied;
                        // otherwise any name in the list is skipped. Existing copies are
                        // overwritten on each run.
                        if (deletedFiles != null && !(deletedFiles.isEmpty())) {
                            if (!deletedFiles.contains(files[i].getName()))
                                try {
                                    copyFile(files[i].getPath(), savedStatuses + "/" + files[i].getName());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        } else try {
                            copyFile(files[i].getPath(), savedStatuses + "/" + files[i].getName());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    i++;
                }
            }
        }
        // Lists the saved folder even when the source folder is missing, so files collected
        // earlier are still returned. listFiles gives null if that folder is absent.
        File[] collected = savedStatuses.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory() && !file.isHidden();
            }
        });
        if (collected != null && collected.length > 0) {
            sortByLastModified(collected);
        }
        return collected;
    }
}
