/*
 * Shows photo and video lists as two tabs, switched by a pair of toggle buttons, and lets the user
 * choose files in them and delete the chosen ones. Both lists are fragments taken from the layout.
 * The video fragment is flagged as video and hidden at start, so the photo tab is visible first.
 * Checking a tab shows its fragment, hides the other one, clears the hidden one's choices and
 * unchecks the other toggle. The edit button switches choose mode on both adapters at once.
 * Select-all and delete act only on the adapter of the visible tab, picked by the video toggle's
 * checked state, and they share the alreadyChooseAll flag.
 */
package com.velnorel.endoscope.activitys;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.endoscope.BaseActivity;
import com.velnorel.endoscope.R;
import com.velnorel.endoscope.media_file_list_fragment.MediaFileListFragment;
import com.velnorel.endoscope.media_file_list_fragment.recycleview.MediaFileListAdapter;

import qiu.niorgai.StatusBarCompat;

public class MediaSelectActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Button mBackBtn;
    private ToggleButton mAlbumPhotoBtn;
    private ToggleButton mAlbumVideoBtn;
    private TextView mBtnSelectAll;
    private TextView mBtnDelete;
    private TextView mBtnEdit;

    /**
     * Both fragments stay attached and are only shown or hidden, so each adapter keeps its state
     * across tab switches.
     */
    private MediaFileListFragment mPhotoFragment;
    private MediaFileListFragment mVideoFragment;

    /**
     * Tracks whether select-all was last applied, so the same button alternates between choosing
     * all and choosing none. It is shared by both tabs and reset on every tab switch, delete and
     * edit-mode change.
     */
    private boolean alreadyChooseAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
        initView();
        // Only the video fragment is flagged; the photo fragment is left as the layout created it.
        mVideoFragment.setIsVideo(true);

        // Hiding the video list at start makes the photo list the visible tab before either toggle
        // is touched.
        getSupportFragmentManager().beginTransaction()
                .hide(mVideoFragment)
                .commit();
    }

    private void initView() {
        mBtnSelectAll = findViewById(R.id.btn_select_all);
        mBtnSelectAll.setOnClickListener(this);
        mBtnDelete = findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnEdit = findViewById(R.id.btn_edit);
        mBtnEdit.setOnClickListener(this);

        mAlbumPhotoBtn = findViewById(R.id.album_photo_btn);
        mAlbumPhotoBtn.setOnCheckedChangeListener(this);
        mAlbumVideoBtn = findViewById(R.id.album_video_btn);
        mAlbumVideoBtn.setOnCheckedChangeListener(this);

        mPhotoFragment = (MediaFileListFragment) getSupportFragmentManager().findFragmentById(R.id.photo_fragment);
        mVideoFragment = (MediaFileListFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);

        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_delete:
                new AlertDialog.Builder(MediaSelectActivity.this)
                        .setMessage(getString(R.string.make_sure_delete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MediaFileListAdapter photoAdapter = mPhotoFragment.getMediaFileListAdapter();
                                // If the video toggle is unchecked, the photo adapter is used, so
                                // deletion always targets the visible tab.
                                MediaFileListAdapter adapter = mAlbumVideoBtn.isChecked() ? mVideoFragment.getMediaFileListAdapter() : photoAdapter;
                                adapter.deleteChooseFile();
                                // Reset so that the next select-all press chooses all rather than
                                // none.
                                alreadyChooseAll = false;
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            case R.id.btn_edit:
                alreadyChooseAll = false;
                // The delete button's visibility stands in for the edit-mode flag: visible means
                // choose mode is on. Both adapters are switched together, so the mode is the same
                // on either tab.
                if (mBtnDelete.getVisibility() == View.VISIBLE) {
                    mPhotoFragment.getMediaFileListAdapter().setChooseMode(false);
                    mVideoFragment.getMediaFileListAdapter().setChooseMode(false);
                    mBtnDelete.setVisibility(View.INVISIBLE);
                    mBtnSelectAll.setVisibility(View.INVISIBLE);
                } else {
                    mPhotoFragment.getMediaFileListAdapter().setChooseMode(true);
                    mVideoFragment.getMediaFileListAdapter().setChooseMode(true);
                    mBtnDelete.setVisibility(View.VISIBLE);
                    mBtnSelectAll.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_select_all:
                MediaFileListAdapter photoAdapter = mPhotoFragment.getMediaFileListAdapter();
                MediaFileListAdapter adapter = mAlbumVideoBtn.isChecked() ? mVideoFragment.getMediaFileListAdapter() : photoAdapter;

                // The press alternates between choose-all and choose-none. Any reset of the flag
                // elsewhere makes the next press start again with choose-all.
                if (alreadyChooseAll)
                    adapter.chooseNone();
                else
                    adapter.chooseAll();
                alreadyChooseAll = !alreadyChooseAll;
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.album_photo_btn:
                if (isChecked) {
                    // Clears the choices on the list being hidden, so no selection stays pending
                    // on a tab the user cannot see, where select-all and delete do not reach.
                    mVideoFragment.getMediaFileListAdapter().chooseNone();
                    alreadyChooseAll = false;
                    getSupportFragmentManager().beginTransaction()
                            .show(mPhotoFragment)
                            .hide(mVideoFragment)
                            .commit();
                    // Unchecking the video toggle runs this method again with isChecked false.
                    // That change is programmatic, so isPressed is false and the re-check below is
                    // skipped.
                    mAlbumVideoBtn.setChecked(false);
                }
                // A user tap on the already-checked tab would uncheck it, and isPressed separates
                // that tap from the programmatic uncheck above. Checking it again keeps one tab
                // selected. It also re-enters this method with isChecked true, which re-shows the
                // same fragment and clears the video list's choices once more.
                if(!isChecked && buttonView.isPressed()){
                    mAlbumPhotoBtn.setChecked(true);
                }
                break;
            case R.id.album_video_btn:
                if (isChecked) {
                    mPhotoFragment.getMediaFileListAdapter().chooseNone();
                    alreadyChooseAll = false;
                    getSupportFragmentManager().beginTransaction()
                            .show(mVideoFragment)
                            .hide(mPhotoFragment)
                            .commit();
                    mAlbumPhotoBtn.setChecked(false);
                }
                // Same guard for the video tab: a user tap cannot leave both toggles unchecked.
                if(!isChecked && buttonView.isPressed()){
                    mAlbumVideoBtn.setChecked(true);
                }
                break;
        }
    }
}
