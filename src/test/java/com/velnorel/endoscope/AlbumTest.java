/*
 * Checks the album screen, MediaSelectActivity, against real files. setUp writes two 1000x800
 * JPEGs to the photo folder and an empty MP4 to the video folder, then builds the screen. Helpers
 * lay out a fragment's list so its rows exist, read a row's check box and count checked rows. The
 * tests cover the photo/video toggles, edit mode, choose all/none, the delete dialog and a missing
 * folder.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.endoscope.activitys.MediaSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private final File[] photos = new File[2];
    private File video;
    private MediaSelectActivity act;

    @Before
    public void setUp() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 2; i++) {
            photos[i] = new File(Constants.getPhotoPath(c), "pic_" + i + ".jpg");
            // The folder may not exist yet, and the files must be in place before the activity is
            // built, because the fragments list their folders when their views are created.
            photos[i].getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        video = new File(Constants.getVideoPath(c), "video_0.mp4");
        video.getParentFile().mkdirs();
        // The video is an empty file; the tests only need it listed and deleted.
        new FileOutputStream(video).close();
        act = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(int id) {
        RecyclerView rv = act.findViewById(id);
        // Without an exact measure and layout the RecyclerView creates no rows, and getChildAt
        // would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private CheckBox box(int id, int pos) {
        return list(id).getChildAt(pos).findViewById(R.id.media_check);
    }

    /**
     * Counts checked boxes among the laid-out rows; the few files here all fit in 480x800.
     */
    private int chosen(int id) {
        int n = 0;
        for (int i = 0; i < list(id).getChildCount(); i++) {
            n += box(id, i).isChecked() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void opensOnPhotosAndTogglesActAsRadioPair() {
        assertEquals(2, list(R.id.photo_fragment).getAdapter().getItemCount());
        assertEquals(1, list(R.id.video_fragment).getAdapter().getItemCount());
        ImageView thumb = list(R.id.photo_fragment).getChildAt(0).findViewById(R.id.media_thumbnail);
        // The adapter doubles inSampleSize while the shorter side stays at least 200: for 800, 400
        // and 200 pass but 100 stops, so inSampleSize is 4 and the 1000-wide photo decodes 250
        // wide.
        assertEquals(250, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, act.findViewById(R.id.video_fragment).getVisibility());

        click(R.id.btn_edit);
        click(R.id.btn_select_all);
        // The photo choices made just before must not survive the switch, as the zero count below
        // asserts.
        click(R.id.album_video_btn);
        assertFalse(((ToggleButton) act.findViewById(R.id.album_photo_btn)).isChecked());
        assertEquals(View.VISIBLE, act.findViewById(R.id.video_fragment).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.photo_fragment).getVisibility());
        assertEquals(0, chosen(R.id.photo_fragment));
        click(R.id.btn_select_all);
        assertEquals(1, chosen(R.id.video_fragment));

        // A tap on the checked toggle keeps it checked.
        ToggleButton videoBtn = act.findViewById(R.id.album_video_btn);
        // Marked pressed, as a finger's touch would leave it, before the click.
        videoBtn.setPressed(true);
        videoBtn.performClick();
        assertTrue(videoBtn.isChecked());
    }

    @Test
    public void editMakesItemsChoosableOnBothTabs() {
        click(R.id.btn_edit);
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_select_all).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_delete).getVisibility());
        list(R.id.photo_fragment).getChildAt(1).performClick();
        assertTrue(box(R.id.photo_fragment, 1).isChecked());
        click(R.id.album_video_btn);
        assertEquals(View.VISIBLE, box(R.id.video_fragment, 0).getVisibility());

        // A second tap on edit leaves edit mode: delete hides, boxes vanish, and the adapter
        // ignores row taps, so nothing gets chosen.
        click(R.id.btn_edit);
        assertEquals(View.INVISIBLE, act.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, box(R.id.video_fragment, 0).getVisibility());
        list(R.id.video_fragment).getChildAt(0).performClick();
        assertEquals(0, chosen(R.id.video_fragment));
    }

    @Test
    public void selectAllChoosesAllThenNone() {
        click(R.id.btn_edit);
        click(R.id.btn_select_all);
        assertEquals(2, chosen(R.id.photo_fragment));
        // Only the visible photo tab is chosen; the hidden video tab keeps none.
        assertEquals(0, chosen(R.id.video_fragment));
        // Select all acts as a toggle: a second press clears every choice.
        click(R.id.btn_select_all);
        assertEquals(0, chosen(R.id.photo_fragment));
    }

    private void answerDelete(int button) {
        // Opens the confirmation dialog, then presses the given button in it.
        click(R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAsksThenDeletesChosenFilesOfVisibleTab() {
        click(R.id.btn_edit);
        list(R.id.photo_fragment).getChildAt(0).performClick();
        // Cancel leaves the file on disk and the list unchanged.
        answerDelete(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(photos[0].exists());
        assertEquals(2, list(R.id.photo_fragment).getAdapter().getItemCount());
        answerDelete(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photos[0].exists());
        assertTrue(photos[1].exists());
        assertEquals(1, list(R.id.photo_fragment).getAdapter().getItemCount());

        click(R.id.album_video_btn);
        click(R.id.btn_select_all);
        // On the video tab, delete acts on that tab's choices only, so the remaining photo stays.
        answerDelete(DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertTrue(photos[1].exists());
        assertEquals(0, list(R.id.video_fragment).getAdapter().getItemCount());
    }

    @Test
    public void missingFolderListsNothing() {
        for (File f : photos) {
            f.delete();
        }
        // File.delete removes a folder only when it is empty, so the photos go first; listFiles
        // then returns null, which the fragment turns into an empty list.
        photos[0].getParentFile().delete();
        act = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
        assertEquals(0, list(R.id.photo_fragment).getAdapter().getItemCount());
    }
}
