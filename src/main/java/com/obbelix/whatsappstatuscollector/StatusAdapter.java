/*
 * Shows collected status files as thumbnails and lets the user select several of them to share or
 * delete. Taps and long presses go through MainActivity.toggleSelection and the listener, while
 * selectedPositions holds the chosen adapter positions that binding, sharing and deletion all
 * read. Deleting removes the files from disk and from the list, and records their names through
 * DeletedFilesStore under DELETED_FILES_NAMES, which StatusFiles reads so it does not copy them
 * again. The context must be MainActivity, because rows cast it to reach toggleSelection and
 * bottomSheet.
 */
package com.obbelix.whatsappstatuscollector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {
    private OnItemClickListener listener;

    public ArrayList<File> getFiles() {
        return files;
    }

    private ArrayList<File> files;
    private Context context;
    private DeletedFilesStore store;

    private HashMap<Integer, Bitmap> thumbnailCache;
    // Selected adapter positions, each mapped to itself
    private Map<Integer, Integer> selectedPositions;
    /**
     * Mirrors which bound rows show the check mark, and it changes only when rows are bound.
     */
    public SparseBooleanArray selectedItems;

    int getSelectedCount() {
        return selectedPositions.size();
    }

    StatusAdapter(final File[] files, Context context, final OnItemClickListener listener) {
        // The files are copied into an ArrayList so that deleted entries can be removed without
        // touching the caller's array.
        this.files = new ArrayList<>(Arrays.asList(files));
        this.context = context;
        this.listener = listener;
        this.store = new DeletedFilesStore(context);
        this.selectedPositions = new HashMap<>();
        this.selectedItems = new SparseBooleanArray();
        this.thumbnailCache = new HashMap<>();
    }

    public Map<Integer, Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Decides by the file name's extension only. For example, a.jpg gives image/jpeg and returns
     * true, while an unknown extension gives null and returns false.
     */
    public boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class StatusViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        RelativeLayout backLayout;
        RelativeLayout frontLayout;
        CircularImageView profileIcon;
        RelativeLayout iconContainer;
        ImageView checkedIcon;
        ImageView typeIcon;

        StatusViewHolder(View itemView) {
            super(itemView);
            backLayout = itemView.findViewById(R.id.icon_back);
            frontLayout = itemView.findViewById(R.id.icon_front);
            profileIcon = itemView.findViewById(R.id.icon_profile);
            iconContainer = itemView.findViewById(R.id.icon_container);
            checkedIcon = itemView.findViewById(R.id.status_checked);
            typeIcon = itemView.findViewById(R.id.status_type);
            // While any item is selected, a tap grows or shrinks the selection instead of opening
            // the file. Otherwise images and videos open in their viewer with the path passed as
            // file_path, and other files do nothing.
            itemView.setOnClickListener(view -> {
                if (getSelectedCount() > 0) {
                    ((MainActivity) context).toggleSelection(getAdapterPosition());
                    listener.onItemClick(getAdapterPosition());
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } else {
                    String path = files.get(getAdapterPosition()).getAbsolutePath();
                    Intent intent;
                    if (isImageFile(path)) {
                        intent = new Intent(context, ImageViewActivity.class);
                    } else if (isVideoFile(path)) {
                        intent = new Intent(context, VideoViewActivity.class);
                    } else return;
                    intent.putExtra("file_path", path);
                    context.startActivity(intent);
                }
            });
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            ((MainActivity) context).toggleSelection(getAdapterPosition());
            listener.onItemClick(getAdapterPosition());
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.status_item, viewGroup, false);
        return new StatusViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int pos) {
        String fileName = files.get(pos).getName().toLowerCase();
        // Directories, .nomedia and files that are neither image nor video get no new thumbnail or
        // type icon.
        if (!files.get(pos).isDirectory() && !fileName.equals(".nomedia") && isVideoFile(files.get(pos).getAbsolutePath())) {
            Glide.with(context).load("file:///" + files.get(pos).getAbsolutePath()).into(holder.profileIcon);
            holder.typeIcon.setImageResource(R.drawable.ic_video);
        } else if (!files.get(pos).isDirectory() && !fileName.equals(".nomedia") && isImageFile(files.get(pos).getAbsolutePath())) {
            // The image is decoded at full size on the calling thread.
            Bitmap preview = BitmapFactory.decodeFile(files.get(pos).getAbsolutePath());
            // A recycled row may still have a video thumbnail loading into it.
            Glide.with(context).clear(holder.profileIcon);
            holder.typeIcon.setImageResource(R.drawable.ic_image);
            holder.profileIcon.setImageBitmap(preview);
        }
        // containsValue works here because each value equals its key, so this asks whether the
        // row's position is selected.
        if (!getSelectedPositions().containsValue(pos)) resetItemView(holder, pos);
        else markItemChecked(holder, pos);
        // When nothing is selected, the action sheet is hidden on every bind.
        if (getSelectedCount() == 0)
            ((MainActivity) context).bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onSelectionUpdated() {
    }

    /**
     * Builds one multi-share intent from the selected positions. The selection is cleared and all
     * rows are rebound even when nothing was selected and no chooser opened.
     */
    void shareSelectedFiles() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        ArrayList<Uri> uris = new ArrayList<>();
        for (Map.Entry<Integer, Integer> selection : getSelectedPositions().entrySet())
            uris.add(Uri.fromFile(this.files.get(selection.getKey())));
        if (uris.size() > 0) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.start_sharing)));
        }
        getSelectedPositions().clear();
        notifyDataSetChanged();
    }

    void deleteSelectedFiles() {
        // The selection is copied before looping. removeSelectedFiles must run before
        // clearSelection, because it reads the same selection to know which entries to record and
        // drop.
        List<Integer> selection = new ArrayList<>(getSelectedPositions().keySet());
        for (Integer selected : selection) {
            if (files.get(selected) != null && files.get(selected).exists()) {
                files.get(selected).delete();
                if (thumbnailCache != null && thumbnailCache.containsKey(selected))
                    thumbnailCache.remove(selected);
            }
        }
        removeSelectedFiles();
        clearSelection();
    }

    // Remembers the selected files as deleted so they are not collected again
    private void removeSelectedFiles() {
        // Loads the stored names, appends each selected file's name unless it is already present,
        // saves the list, and then drops the File objects from files. For example, with [a.jpg]
        // stored and a.jpg and b.mp4 selected, the saved list becomes [a.jpg, b.mp4] and both rows
        // disappear. A null or empty stored list is replaced by a fresh one before the first name
        // is added.
        List<Integer> selection = new ArrayList<>(getSelectedPositions().keySet());
        ArrayList<String> previouslyDeleted = this.store.loadList("DELETED_FILES_NAMES");
        ArrayList<File> newDeletedFiles = new ArrayList<>();
        for (int selected : selection) {
            if (files.get(selected) != null) {
                newDeletedFiles.add(files.get(selected));
                if (previouslyDeleted != null && !previouslyDeleted.isEmpty()) {
                    if (previouslyDeleted.contains(files.get(selected).getName())) continue;
                } else {
                    previouslyDeleted = new ArrayList<>();
                }
                previouslyDeleted.add(files.get(selected).getName());
            }
        }
        this.store.saveList(previouslyDeleted, "DELETED_FILES_NAMES");
        // Removal goes by File equality rather than by index, so removing one entry cannot shift
        // the positions of the others while the loop runs.
        getFiles().removeAll(newDeletedFiles);
        onSelectionUpdated();
    }

    void toggleSelection(int position) {
        // Selecting position 3 stores it as 3 mapped to 3, and a second toggle removes it. Only
        // that row is rebound, which updates its check mark and the action sheet.
        if (selectedPositions.containsValue(position)) selectedPositions.remove(position);
        else selectedPositions.put(position, position);
        onSelectionUpdated();
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    private void resetItemView(StatusViewHolder holder, int pos) {
        holder.checkedIcon.setVisibility(View.INVISIBLE);
        holder.typeIcon.setVisibility(View.VISIBLE);
        selectedItems.delete(pos);
    }

    private void markItemChecked(StatusViewHolder holder, int pos) {
        holder.checkedIcon.setVisibility(View.VISIBLE);
        holder.typeIcon.setVisibility(View.INVISIBLE);
        selectedItems.put(pos, true);
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
