package com.velnorel.endoscope.media_file_list_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.endoscope.Constants;
import com.velnorel.endoscope.R;
import com.velnorel.endoscope.media_file_list_fragment.recycleview.MediaFileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the saved photos, or the saved videos after setIsVideo(true), as a grid.
 */
public class MediaFileListFragment extends Fragment {
    private boolean isVideo;
    private RecyclerView mRecyclerView;
    private MediaFileListAdapter mMediaFileListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_media_file_list, container, false);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        loadMediaFiles();
        return mRecyclerView;
    }

    /**
     * The layout creates the fragment as a photo list; this reloads it with the other folder.
     */
    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
        loadMediaFiles();
    }

    public MediaFileListAdapter getMediaFileListAdapter() {
        return mMediaFileListAdapter;
    }

    private void loadMediaFiles() {
        String dir = isVideo ? Constants.getVideoPath(getContext()) : Constants.getPhotoPath(getContext());
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the folder was never created.
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        mMediaFileListAdapter = new MediaFileListAdapter(new ArrayList<>(Arrays.asList(files)), isVideo);
        mRecyclerView.setAdapter(mMediaFileListAdapter);
    }
}
