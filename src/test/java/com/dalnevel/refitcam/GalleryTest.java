/*
 * Opens the gallery from the main screen over files written straight into DCIM/RefitCam/Image and
 * Video, and checks what it shows, deletes, shares and plays, its rulers and its turn to portrait.
 * Images are named by zero-padded index, so newest-first order is descending name order: with
 * three images, 002 shows first. Two tests run LoadMediaFileThread directly to check its windows
 * of 200 names. openGallery waits 1.5 s after the gallery appears for the loader to fill it.
 */
package com.dalnevel.refitcam;

import static com.dalnevel.refitcam.StartTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnevel.refitcam.custom.ExtendedViewPager;
import com.dalnevel.refitcam.main.DataDefine;
import com.dalnevel.refitcam.main.GalleryActivity;
import com.dalnevel.refitcam.main.LoadMediaFileThread;
import com.dalnevel.refitcam.main.MainActivity;
import com.dalnevel.refitcam.main.SMDocument;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The gallery of the saved images and videos, its rulers and its turn to portrait. */
public class GalleryTest extends AppTestBase {

    /**
     * Creates the folder if it is missing, so files can be written before the app runs.
     */
    private static File folder(String type) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam/" + type);
        folder.mkdirs();
        return folder;
    }

    /** Images named a, b, c... in the given colours (small, so many are quick to write). */
    private static void saveImages(int... colors) throws IOException {
        for (int i = 0; i < colors.length; i++) {
            Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            image.eraseColor(colors[i]);
            // File i is named by i padded to three digits (000.jpeg, 001.jpeg and so on), so names
            // sort like the indexes and the last colour counts as the newest.
            try (FileOutputStream out = new FileOutputStream(new File(folder("Image"), String.format("%03d.jpeg", i)))) {
                image.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
    }

    private GalleryActivity openGallery() {
        startMain();
        host.tap("btn_mainGallery");
        assertTrue(host.waitFor(3000, () -> host.current() instanceof GalleryActivity));
        host.waitMs(1500);
        return (GalleryActivity) host.current();
    }

    private int shownColor() throws IOException {
        // A pixel inside the shown image.
        return host.screenshot(new File("target/test-screens/gallery.png")).getPixel(400, 240);
    }

    private String title() {
        return ((TextView) view("tv_galleryTitle")).getText().toString();
    }

    @Test
    public void imagesOpenNewestFirstAndTheStripMovesThePager() throws Exception {
        saveImages(Color.RED, Color.GREEN, Color.BLUE);
        openGallery();
        assertEquals("Image(3)", title());
        // In descending name order 002.jpeg, the blue one, comes first.
        assertTrue(near(shownColor(), Color.BLUE));
        // Strip position 2 is 000.jpeg, which is red.
        host.tapItem("hlv_galleryThumbnail", 2).waitMs(500);
        assertTrue(near(shownColor(), Color.RED));
    }

    @Test
    public void backGoesToTheGridAGridTapToThePagerAndBackAgainCloses() throws Exception {
        saveImages(Color.RED, Color.GREEN, Color.BLUE);
        openGallery();
        // Back from the pager shows the grid.
        host.back();
        assertEquals(View.VISIBLE, view("ll_galleryGrid").getVisibility());
        assertEquals(View.INVISIBLE, view("fl_galleryView").getVisibility());
        // Grid position 1 is 001.jpeg, which is green.
        host.tapItem("gv_galleryView", 1).waitMs(500);
        assertEquals(View.VISIBLE, view("fl_galleryView").getVisibility());
        assertTrue(near(shownColor(), Color.GREEN));
        // The first back returns to the grid; the second closes the gallery.
        host.back().back();
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void menuHidesThreeSecondsAfterTheLastTouch() throws Exception {
        saveImages(Color.RED);
        openGallery();
        host.tap("evp_galleryViewPager").tap("evp_galleryViewPager");
        // Two seconds after the last tap the menu still shows; by 3.5 s it has gone.
        host.waitMs(2000);
        assertEquals(View.VISIBLE, view("ll_galleryFunction").getVisibility());
        host.waitMs(1500);
        assertEquals(View.INVISIBLE, view("ll_galleryFunction").getVisibility());
        host.tap("evp_galleryViewPager");
        assertEquals(View.VISIBLE, view("ll_galleryFunction").getVisibility());
    }

    @Test
    public void deleteRemovesTheFileAndCountsDown() throws Exception {
        saveImages(Color.RED, Color.GREEN);
        openGallery();
        // Deletes the shown file, 001.jpeg, leaving the red 000.jpeg.
        host.tap("btn_galleryDelete");
        assertEquals("Image(1)", title());
        assertEquals(1, folder("Image").list().length);
        assertTrue(new File(folder("Image"), "000.jpeg").exists());
        host.waitMs(300);
        assertTrue(near(shownColor(), Color.RED));

        host.tap("btn_galleryDelete");
        assertEquals("Image(0)", title());
        // Nothing is left to delete or share.
        host.tap("btn_galleryDelete").tap("btn_galleryShare");
        assertEquals("Image(0)", title());
        assertTrue(host.externalIntents().isEmpty());
    }

    @Test
    public void shareAndPlayReachAChooserWithAContentUri() throws Exception {
        saveImages(Color.RED);
        // An empty mp4 is enough for the video list.
        new FileOutputStream(new File(folder("Video"), "000.mp4")).close();
        openGallery();
        host.tap("btn_galleryShare");
        // The chooser carries the share intent in EXTRA_INTENT.
        Intent share = host.externalIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file is handed out as a content URI under the app's provider.
        assertEquals(Uri.parse("content://com.dalnevel.refitcam.provider/refitcam/Image/000.jpeg"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back twice returns to the main screen; record mode makes the gallery list videos.
        host.back().back().tap("btn_mainRecord").tap("btn_mainGallery");
        assertTrue(host.waitFor(3000, () -> host.current() instanceof GalleryActivity));
        host.waitMs(1500).tap("iv_galleryPagerPlay");
        // This is the second external intent, after the share.
        Intent play = host.externalIntents().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", play.getType());
        assertEquals(Uri.parse("content://com.dalnevel.refitcam.provider/refitcam/Video/000.mp4"), play.getData());
    }

    @Test
    public void videosOpenInRecordModeAndNothingSavedSaysSo() throws Exception {
        startMain();
        host.tap("btn_mainGallery");
        // With nothing saved, the gallery stays closed and a toast says so.
        assertTrue(host.toasts().contains(string(R.string.noSaveImageFile)));
        host.tap("btn_mainRecord").tap("btn_mainGallery");
        assertTrue(host.toasts().contains(string(R.string.noSaveVideoFile)));

        new FileOutputStream(new File(folder("Video"), "000.mp4")).close();
        host.tap("btn_mainGallery");
        assertTrue(host.waitFor(3000, () -> host.current() instanceof GalleryActivity));
        host.waitMs(1500);
        assertEquals("Video(1)", title());
        assertNotNull(host.find("iv_galleryPagerPlay"));
        host.tap("btn_galleryLine");
        // Rulers are refused on a video.
        assertTrue(host.toasts().contains(string(R.string.galleryRulerOnlyImage)));
    }

    @Test
    public void rulerOnAnImageIsSavedAsANewImageOnYes() throws Exception {
        saveImages(Color.WHITE);
        openGallery();
        host.tap("btn_galleryRectangle");
        // Without a stored diameter the ruler does not open.
        assertTrue(host.toasts().contains(string(R.string.calibrationNeedful)));
        SMDocument.getDocument().setCalibrationDiameter(10);
        host.tap("btn_galleryRectangle");
        assertEquals(View.VISIBLE, view("rrv_galleryRectangleRuler").getVisibility());

        // Back with a ruler shown asks whether to save.
        host.back();
        TextView message = host.latestDialog().findViewById(android.R.id.message);
        assertEquals(string(R.string.galleryRulerSaveMessage), message.getText().toString());
        host.answer(true);
        assertTrue(host.waitFor(3000, () -> host.toasts().contains(string(R.string.captureFinished))));
        // Yes saves a second image next to the original.
        assertEquals(2, folder("Image").list().length);
        assertEquals(View.VISIBLE, view("ll_galleryGrid").getVisibility());
        assertEquals(View.GONE, view("rrv_galleryRectangleRuler").getVisibility());
    }

    @Test
    public void rulerOnAnImageIsDiscardedOnNo() throws Exception {
        saveImages(Color.WHITE);
        SMDocument.getDocument().setCalibrationDiameter(10);
        openGallery();
        host.tap("btn_galleryEllipse").back().answer(false);
        assertEquals(View.GONE, view("erv_galleryEllipseRuler").getVisibility());
        assertEquals(View.VISIBLE, view("ll_galleryGrid").getVisibility());
        // Gives any save time to appear before the files are counted.
        host.waitMs(500);
        assertEquals(1, folder("Image").list().length);
    }

    @Test
    public void turningRelaysTheGridAndTheRulers() throws Exception {
        saveImages(Color.RED);
        openGallery();
        host.turn(true);
        // Portrait gives 3 grid columns and a line ruler as wide as its parent; landscape gives 6
        // columns and a ruler as tall as its parent.
        assertEquals(3, ((GridView) view("gv_galleryView")).getNumColumns());
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, view("lrv_galleryLineRuler").getLayoutParams().width);
        host.turn(false);
        assertEquals(6, ((GridView) view("gv_galleryView")).getNumColumns());
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, view("lrv_galleryLineRuler").getLayoutParams().height);
    }

    @Test
    public void moreThanTwoHundredLoadWhenTheLastLoadedIsReached() throws Exception {
        int[] colors = new int[205];
        java.util.Arrays.fill(colors, Color.GRAY);
        saveImages(colors);
        openGallery();
        GridView grid = view("gv_galleryView");
        assertEquals("Image(205)", title());
        // The first load stops at 200 of the 205.
        assertEquals(200, grid.getAdapter().getCount());
        ExtendedViewPager pager = view("evp_galleryViewPager");
        // Page 199 is the last loaded one, which starts the next load.
        pager.setCurrentItem(199);
        // Back and to the last loaded page again while that load runs: it starts no second load.
        pager.setCurrentItem(198);
        pager.setCurrentItem(199);
        assertTrue(host.waitFor(3000, () -> grid.getAdapter().getCount() == 205));
        host.waitMs(500);
        // Still 205 after the extra wait, so no second batch was added.
        assertEquals(205, grid.getAdapter().getCount());
    }

    @Test
    public void loaderGivesNamesInDescendingOrderInWindowsOf200() throws Exception {
        // Writes 450 empty files, 000.jpeg to 449.jpeg.
        for (int i = 0; i < 450; i++) new FileOutputStream(new File(folder("Image"), String.format("%03d.jpeg", i))).close();
        List<String> first = load(DataDefine.MediaType.IMAGE, 0);
        assertEquals(200, first.size());
        assertEquals("449.jpeg", first.get(0));
        // The first window runs in descending order from 449 down to 250.
        assertEquals("250.jpeg", first.get(199));
        // Starting from 400 gives the 401st name in descending order, 449 − 400 = 049, followed by
        // the 50 that are left.
        assertEquals("049.jpeg", load(DataDefine.MediaType.IMAGE, 400).get(0));
        assertEquals(50, load(DataDefine.MediaType.IMAGE, 400).size());

        // Without a Video folder, the VIDEO load reports a failure.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam/Video").delete();
        assertEquals(null, load(DataDefine.MediaType.VIDEO, 0));
    }

    /** The names one run of the loader gives from loaded on, or null when it reports a failure. */
    private static List<String> load(DataDefine.MediaType type, int loaded) throws InterruptedException {
        List<String> names = new ArrayList<>();
        boolean[] failed = {false};
        // Names arrive in load order through onUpdateMediaFile; the count and completion callbacks
        // are not checked.
        LoadMediaFileThread thread = new LoadMediaFileThread(RuntimeEnvironment.getApplication(), type, new LoadMediaFileThread.MediaFileLoadThreadEvent() {
            @Override
            public void onFileTotalCount(int totalCount) {
            }

            @Override
            public void onUpdateMediaFile(File mediaFile) {
                names.add(mediaFile.getName());
            }

            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onLoadFail() {
                failed[0] = true;
            }
        });
        // The loader starts this many names into the descending list.
        thread.setNowLoadedCount(loaded);
        thread.start();
        // Waits up to 10 s for the run to finish before reading the results.
        thread.join(10000);
        return failed[0] ? null : names;
    }
}
