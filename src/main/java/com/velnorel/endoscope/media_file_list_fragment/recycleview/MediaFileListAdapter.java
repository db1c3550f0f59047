package com.velnorel.endoscope.media_file_list_fragment.recycleview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.endoscope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows each file with its thumbnail and name. In choose mode every item shows a check box, and a
 * tap on the item chooses it or clears it.
 */
public class MediaFileListAdapter extends RecyclerView.Adapter<MediaFileListAdapter.ViewHolder> {
    /**
     * Shorter side, in pixels, that a photo thumbnail keeps at least when the photo has it.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private final List<File> mFiles;
    private final List<File> mChosenFiles = new ArrayList<>();
    private final boolean isVideo;
    private boolean chooseMode;

    public MediaFileListAdapter(List<File> files, boolean isVideo) {
        mFiles = files;
        this.isVideo = isVideo;
    }

    /**
     * Leaving choose mode clears the choices.
     */
    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
        mChosenFiles.clear();
        notifyDataSetChanged();
    }

    public void chooseAll() {
        mChosenFiles.clear();
        mChosenFiles.addAll(mFiles);
        notifyDataSetChanged();
    }

    public void chooseNone() {
        mChosenFiles.clear();
        notifyDataSetChanged();
    }

    /**
     * Deletes the chosen files from the disk and drops them from the list.
     */
    public void deleteChooseFile() {
        for (File file : mChosenFiles) {
            if (file.delete()) {
                mFiles.remove(file);
            }
        }
        mChosenFiles.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final File file = mFiles.get(position);
        holder.mName.setText(file.getName());
        holder.mThumbnail.setImageBitmap(isVideo ? ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND) : decodeThumbnail(file.getPath()));
        holder.mCheck.setVisibility(chooseMode ? View.VISIBLE : View.GONE);
        holder.mCheck.setChecked(mChosenFiles.contains(file));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chooseMode) {
                    return;
                }
                if (!mChosenFiles.remove(file)) {
                    mChosenFiles.add(file);
                }
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    /**
     * Decodes the photo halved as often as it stays at least THUMBNAIL_SIZE on its shorter side.
     */
    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mName;
        private final CheckBox mCheck;

        ViewHolder(View itemView) {
            super(itemView);
            mThumbnail = itemView.findViewById(R.id.media_thumbnail);
            mName = itemView.findViewById(R.id.media_name);
            mCheck = itemView.findViewById(R.id.media_check);
        }
    }
}
