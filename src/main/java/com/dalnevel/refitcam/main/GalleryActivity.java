/*
 * Shows the image or video files of one media type as a swipeable pager with a thumbnail strip, or
 * as a grid, and lets the user share, delete, open videos and draw calibrated measuring rulers on
 * images. A LoadMediaFileThread hands over files one at a time; each goes through mEventHandler to
 * the UI thread, is appended to mFileList, and all three adapters, which share that one list, are
 * refreshed. When the total count is above MAX_LOAD_COUNT and files remain, reaching the last
 * loaded item in the grid, strip or pager starts another load from the current list size. The menu
 * bar and thumbnail strip slide in on demand and hide again 3 seconds after the last show message.
 * A drawn ruler can be saved, merged into the shown image, through ImageSaveThread.
 */
package com.dalnevel.refitcam.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ldoublem.loadingviewlib.view.LVNews;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.custom.EllipseRulerView;
import com.dalnevel.refitcam.custom.ExtendedViewPager;
import com.dalnevel.refitcam.custom.GalleryGridAdapter;
import com.dalnevel.refitcam.custom.GalleryPagerAdapter;
import com.dalnevel.refitcam.custom.GalleryThumbnailAdapter;
import com.dalnevel.refitcam.custom.LineRulerView;
import com.dalnevel.refitcam.custom.RectangleRulerView;
import com.dalnevel.refitcam.main.DataDefine.GalleryType;
import com.dalnevel.refitcam.main.DataDefine.MediaType;
import com.dalnevel.refitcam.main.DataDefine.RulerType;
import com.dalnevel.refitcam.main.DataDefine.SlideType;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends DalnevelBaseActivity {
    private final String TAG = GalleryActivity.class.getSimpleName();

    /**
     * Message codes for mEventHandler. SHOW_MENU_LAYOUT also re-arms the 3-second auto-hide, and
     * HIDE_MENU_LAYOUT is the delayed message that this timer posts and that several paths cancel
     * with removeMessages.
     */
    private final int SHOW_MENU_LAYOUT = 100;
    private final int HIDE_MENU_LAYOUT = 101;
    private final int UPDATE_MEDIA_FILE = 102;
    private final int HIDE_LOADING_LAYOUT = 103;

    /**
     * Threshold on the total file count: a further load on scroll or swipe is only started when
     * the total is above 200. For example, with 150 files no load is started after the first one.
     */
    private final int MAX_LOAD_COUNT = 200;

    @BindView(R.id.lv_graphLoading)
    protected LVNews mLVGraphLoading;
    @BindView(R.id.fl_galleryView)
    protected FrameLayout mFLGalleryView;
    @BindView(R.id.ll_galleryGrid)
    protected LinearLayout mLLGalleryGrid;
    @BindView(R.id.fl_graphLoading)
    protected FrameLayout mFLGraphLoading;
    @BindView(R.id.ll_galleryFunction)
    protected LinearLayout mLLGalleryFunction;
    @BindView(R.id.evp_galleryViewPager)
    protected ExtendedViewPager mEVPGalleryViewPager;
    @BindView(R.id.hlv_galleryThumbnail)
    protected HListView mHLVGalleryThumbnail;
    @BindView(R.id.tv_galleryTitle)
    protected TextView mTVGalleryTitle;
    @BindView(R.id.gv_galleryView)
    protected GridView mGVGalleryView;

    @BindView(R.id.lrv_galleryLineRuler)
    protected LineRulerView mLRVLine;
    @BindView(R.id.rrv_galleryRectangleRuler)
    protected RectangleRulerView mRRVRectangle;
    @BindView(R.id.erv_galleryEllipseRuler)
    protected EllipseRulerView mERVEllipse;

    /**
     * Created on the UI thread in onCreate, so its messages and posted runnables run there. Every
     * view change caused by background work goes through it.
     */
    private Handler mEventHandler = null;
    private GalleryPagerAdapter.GalleryPagerAdapterEvent mGalleryPagerAdapterEventHandler = null;
    private ViewPager.OnPageChangeListener mOnGalleryViewPageChangeListener = null;
    private AdapterView.OnItemClickListener mOnThumbnailItemClickListener = null;
    private AbsHListView.OnScrollListener mOnThumbnailScrollListener = null;
    private android.widget.AdapterView.OnItemClickListener mOnGalleryViewItemClickListener = null;
    private AbsListView.OnScrollListener mOnGalleryViewScrollListener = null;
    private LoadMediaFileThread.MediaFileLoadThreadEvent mMediaFileLoadThreadEventHandler = null;
    private View.OnClickListener mRulerViewClickListener = null;

    public static final String EXTRA_MEDIA_TYPE = "media_type";
    private MediaType mMediaType = MediaType.NONE;

    private GalleryPagerAdapter mGalleryPagerAdapter = null;
    private GalleryThumbnailAdapter mGalleryThumbnailAdapter = null;
    private GalleryGridAdapter mGalleryGridAdapter = null;

    /**
     * The single list handed to the pager, thumbnail and grid adapters. One add or remove here
     * reaches all three after notifyDataSetChanged, so an index means the same file in each view.
     */
    private ArrayList<File> mFileList = null;
    /**
     * Which view is showing: VIEW_PAGER for the single-item pager with its menu, GRID for the
     * overview. Back moves from the pager to the grid, and from the grid out of the activity.
     */
    private GalleryType mGalleryType = GalleryType.VIEW_PAGER;

    /**
     * Half the screen width in pixels. It is used as the left offset when the thumbnail strip
     * scrolls, so the selected thumbnail starts at the screen centre; for example, a 1080 px wide
     * screen gives 540.
     */
    private int mThumbnailScrollSpace = 0;
    // The load running now; the loader thread clears it when it ends.
    private volatile LoadMediaFileThread mLoadThread = null;

    /**
     * Total number of files reported by the loader, lowered again on delete. It is compared with
     * mFileList.size() to tell whether files remain to load.
     */
    private int mFileTotalCount = 0;

    /**
     * Ruler currently drawn over the pager image. Any value other than NONE makes Back offer to
     * save the ruler instead of leaving the pager.
     */
    private RulerType mRulerType = RulerType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before initLayout and addThumbnailView, which hand mMediaType to the adapters
        // and the loader. finish() inside it only schedules the close, so the rest of onCreate
        // still runs.
        getIntentData();

        // The listeners are built first because initLayout passes these fields to the views and
        // adapters; in the reverse order they would receive null.
        initHandler();
        initLayout();

        addThumbnailView();
    }

    private void addThumbnailView() {
        // One load at a time: a second one would start from the same count and add the same files.
        if (mLoadThread != null) return;
        mLoadThread = new LoadMediaFileThread(this, mMediaType, mMediaFileLoadThreadEventHandler);
        // The loader is told how many files the list already holds so it continues from there
        // instead of repeating them; this is 0 on the first call.
        mLoadThread.setNowLoadedCount(mFileList.size());
        mLoadThread.start();

        startLoadingView();
    }

    private void startLoadingView() {
        mFLGraphLoading.setVisibility(View.VISIBLE);
        mLVGraphLoading.setValue(100);

        // The overlay is removed after a fixed 1000 ms by HIDE_LOADING_LAYOUT, whatever the
        // loader's progress.
        mEventHandler.sendEmptyMessageDelayed(HIDE_LOADING_LAYOUT, 1000);
    }

    private void initLayout() {
        mFileList = new ArrayList<>();

        mGalleryPagerAdapter = new GalleryPagerAdapter(this, mGalleryPagerAdapterEventHandler, mFileList, mMediaType);
        mEVPGalleryViewPager.setAdapter(mGalleryPagerAdapter);
        mEVPGalleryViewPager.addOnPageChangeListener(mOnGalleryViewPageChangeListener);

        mGalleryThumbnailAdapter = new GalleryThumbnailAdapter(this, R.layout.thumbnail_item, mFileList, mMediaType);
        mHLVGalleryThumbnail.setAdapter(mGalleryThumbnailAdapter);
        mHLVGalleryThumbnail.setOnItemClickListener(mOnThumbnailItemClickListener);
        mHLVGalleryThumbnail.setOnScrollListener(mOnThumbnailScrollListener);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mThumbnailScrollSpace = displayMetrics.widthPixels / 2;

        // Columns follow the current orientation: 3 in portrait and 6 in landscape, while any
        // other value leaves 0. setScreenOrientation applies the same rule on later rotations.
        int numColumns = 0;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                numColumns = 3;
            }
            break;
            case Configuration.ORIENTATION_LANDSCAPE: {
                numColumns = 6;
            }
            break;
        }

        mGalleryGridAdapter = new GalleryGridAdapter(this, R.layout.gallery_grid_item, mFileList, mMediaType);
        mGVGalleryView.setNumColumns(numColumns);
        mGVGalleryView.setAdapter(mGalleryGridAdapter);
        mGVGalleryView.setOnItemClickListener(mOnGalleryViewItemClickListener);
        mGVGalleryView.setOnScrollListener(mOnGalleryViewScrollListener);

        mLVGraphLoading.setViewColor(Color.WHITE);

        // Tapping any of the three rulers toggles the menu, the same as tapping the pager image.
        mLRVLine.setOnClickListener(mRulerViewClickListener);
        mRRVRectangle.setOnClickListener(mRulerViewClickListener);
        mERVEllipse.setOnClickListener(mRulerViewClickListener);
    }

    private void initHandler() {
        initEventHandler();
        initGalleryPagerAdapterEventHandler();
        initOnGalleryViewPageChangeListener();
        initOnThumbnailItemClickListener();
        initOnThumbnailScrollListener();
        initOnGalleryViewItemClickListener();
        initOnGalleryViewScrollListener();
        initMediaFileLoadThreadEventHandler();
        initRulerViewClickListener();
    }

    private void initRulerViewClickListener() {
        mRulerViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle: a visible menu is hidden at once, otherwise it slides in and its
                // 3-second hide timer starts.
                if (mLLGalleryFunction.getVisibility() == View.VISIBLE) {
                    mEventHandler.sendEmptyMessage(HIDE_MENU_LAYOUT);
                } else {
                    mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);
                }
            }
        };
    }

    private void initMediaFileLoadThreadEventHandler() {
        mMediaFileLoadThreadEventHandler = new LoadMediaFileThread.MediaFileLoadThreadEvent() {
            @Override
            public void onUpdateMediaFile(File showFile) {
                // Called from the loader thread; hand the file over to the UI thread
                Message message = new Message();
                message.what = UPDATE_MEDIA_FILE;
                message.obj = showFile;

                mEventHandler.sendMessage(message);
            }

            @Override
            public void onLoadComplete() {
                // Clearing the field lets the next addThumbnailView start a new load. A failed
                // load is cleared the same way, so a later scroll or swipe can try again.
                mLoadThread = null;
            }

            @Override
            public void onLoadFail() {
                mLoadThread = null;
            }

            @Override
            public void onFileTotalCount(int count) {
                // Stores the total and shows it in the title, for example Image(350). For any type
                // other than IMAGE or VIDEO the title is left unchanged.
                mFileTotalCount = count;

                switch (mMediaType) {
                    case IMAGE:
                        mTVGalleryTitle.setText(String.format("Image(%d)", mFileTotalCount));

                        break;
                    case VIDEO:
                        mTVGalleryTitle.setText(String.format("Video(%d)", mFileTotalCount));

                        break;
                }
            }
        };
    }

    private void initOnGalleryViewScrollListener() {
        mOnGalleryViewScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Load the next batch once the last loaded item is reached
                    if (mFileList.size() < mFileTotalCount && mFileTotalCount > MAX_LOAD_COUNT) {
                        // Fires only when the last visible grid cell is the last loaded file. With
                        // 200 of 350 loaded, position 199 must be visible; addThumbnailView
                        // ignores the call while a load is running.
                        if (mFileList.size() - 1 == mGVGalleryView.getLastVisiblePosition()) {
                            addThumbnailView();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    private void initOnGalleryViewItemClickListener() {
        mOnGalleryViewItemClickListener = new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                // Switches to the pager at the tapped position. The pager shares the grid's list,
                // so the same index shows the same file.
                mGalleryType = GalleryType.VIEW_PAGER;
                mLLGalleryGrid.setVisibility(View.INVISIBLE);
                mFLGalleryView.setVisibility(View.VISIBLE);
                mEVPGalleryViewPager.setCurrentItem(position);

                // The menu is shown on entry and then hides after 3 seconds unless the user
                // interacts.
                mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);
            }
        };
    }

    private void initOnThumbnailScrollListener() {
        mOnThumbnailScrollListener = new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView absHListView, int state) {
                switch (state) {
                    case SCROLL_STATE_IDLE: {
                        // Scrolling has stopped, so the menu is shown again, which re-arms the
                        // 3-second hide. The check for a further load then works as in the grid.
                        mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);

                        if (mFileList.size() < mFileTotalCount && mFileTotalCount > MAX_LOAD_COUNT) {
                            if (mFileList.size() - 1 == mHLVGalleryThumbnail.getLastVisiblePosition()) {
                                addThumbnailView();
                            }
                        }
                    }
                    break;
                    case SCROLL_STATE_TOUCH_SCROLL: {
                        // Keep the menu visible while the user is scrolling
                        mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsHListView absHListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    private void initOnThumbnailItemClickListener() {
        mOnThumbnailItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Showing the menu first restarts its hide timer. setCurrentItem then triggers
                // onPageSelected, which moves the thumbnail highlight.
                mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);

                mEVPGalleryViewPager.setCurrentItem(position);
            }
        };
    }

    private void initOnGalleryViewPageChangeListener() {
        mOnGalleryViewPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Restart the auto-hide timer while the menu is shown
                if (mLLGalleryFunction.getVisibility() == View.VISIBLE) {
                    mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);
                }

                // A further load starts when the selected page is the last loaded file; for
                // example, page 199 of 200 loaded out of 350.
                if (mFileList.size() < mFileTotalCount && mFileTotalCount > MAX_LOAD_COUNT) {
                    if (mFileList.size() - 1 == position) {
                        addThumbnailView();
                    }
                }

                // Keeps the strip in step with the pager: the thumbnail at this index is
                // highlighted and scrolled to start half a screen from the left.
                mGalleryThumbnailAdapter.setSelectItemIndex(position);
                mHLVGalleryThumbnail.setSelectionFromLeft(position, mThumbnailScrollSpace);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void initGalleryPagerAdapterEventHandler() {
        mGalleryPagerAdapterEventHandler = new GalleryPagerAdapter.GalleryPagerAdapterEvent() {
            @Override
            public void onClick() {
                // Tapping the pager image toggles the menu in the same way as tapping a ruler.
                if (mLLGalleryFunction.getVisibility() == View.VISIBLE) {
                    mEventHandler.sendEmptyMessage(HIDE_MENU_LAYOUT);
                } else {
                    mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);
                }
            }

            @Override
            public void onIconClick() {
                // Opens the current file in an external player through a content URI from the
                // FileProvider whose authority is the package name plus ".provider". The chooser
                // lets the user pick the app.
                Intent galleryApp = new Intent(Intent.ACTION_VIEW);

                int nowIndex = mEVPGalleryViewPager.getCurrentItem();
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", mFileList.get(nowIndex));

                galleryApp.setDataAndType(contentUri, "video/*");
                startActivity(Intent.createChooser(galleryApp, getString(R.string.action_video)));
            }
        };
    }

    private void initEventHandler() {
        mEventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Every case runs on the UI thread, which is why the loader and the save thread
                // route their results through here.
                switch (msg.what) {
                    case SHOW_MENU_LAYOUT: {
                        setIsShowMenuLayout(true);
                    }
                    break;
                    case HIDE_MENU_LAYOUT: {
                        setIsShowMenuLayout(false);
                    }
                    break;
                    case UPDATE_MEDIA_FILE: {
                        // obj is the File posted by onUpdateMediaFile.
                        updateMediaFile(msg.obj);
                    }
                    break;
                    case HIDE_LOADING_LAYOUT: {
                        stopLoadingView();
                    }
                    break;
                }
            }
        };
    }

    private void stopLoadingView() {
        mLVGraphLoading.stopAnim();

        mFLGraphLoading.setVisibility(View.GONE);
    }

    private void updateMediaFile(Object showFile) {
        // New files are always appended, so the positions already shown keep pointing at the same
        // files.
        mFileList.add((File) showFile);

        mGalleryPagerAdapter.notifyDataSetChanged();
        mGalleryThumbnailAdapter.notifyDataSetChanged();
        mGalleryGridAdapter.notifyDataSetChanged();
    }

    private void setIsShowMenuLayout(boolean value) {
        AnimationController animationController = AnimationController.getInstance();

        // Showing re-arms the hide timer every time, even when the menu is already up, so each
        // interaction keeps it up for another 3 seconds. The slide-in runs only while the bar is
        // INVISIBLE, which prevents a second slide-in.
        if (value) {
            refreshHideMenuLayout();

            if (mLLGalleryFunction.getVisibility() == View.INVISIBLE) {
                animationController.setSlideAnimation(mLLGalleryFunction, true, SlideType.MOVE_UP);
                animationController.setSlideAnimation(mHLVGalleryThumbnail, true, SlideType.MOVE_DOWN);
            }
        } else {
            // The bar only slides out while it is VISIBLE, so a hide message arriving after it is
            // already hidden does nothing.
            if (mLLGalleryFunction.getVisibility() == View.VISIBLE) {
                animationController.setSlideAnimation(mLLGalleryFunction, false, SlideType.MOVE_UP);
                animationController.setSlideAnimation(mHLVGalleryThumbnail, false, SlideType.MOVE_DOWN);
            }
        }
    }

    private void refreshHideMenuLayout() {
        // Removing first keeps at most one pending hide. For example, a show at 0 s and another at
        // 2 s hide the menu at 5 s, not at 3 s.
        mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
        mEventHandler.sendEmptyMessageDelayed(HIDE_MENU_LAYOUT, 3000);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // The media type comes from the launching intent; NONE closes the activity.
        mMediaType = (MediaType) intent.getSerializableExtra(EXTRA_MEDIA_TYPE);
        if (mMediaType == MediaType.NONE) {
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setScreenOrientation(newConfig.orientation);
    }

    /**
     * Resizes the three rulers for the new orientation without recreating the activity. Portrait
     * gives full width by 460 dp tall with 3 grid columns; landscape gives 460 dp wide by full
     * height with 6 columns.
     */
    private void setScreenOrientation(int screenOrientation) {
        FrameLayout.LayoutParams layoutParams = null;
        int numColumns = 6;
        switch (screenOrientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dipToPixel(460));
                numColumns = 3;
            }
            break;
            case Configuration.ORIENTATION_LANDSCAPE: {
                layoutParams = new FrameLayout.LayoutParams(dipToPixel(460), FrameLayout.LayoutParams.MATCH_PARENT);
            }
            break;
        }

        mGVGalleryView.setNumColumns(numColumns);

        // All three rulers share one set of params, centred in their frame.
        layoutParams.gravity = Gravity.CENTER;
        mLRVLine.setLayoutParams(layoutParams);
        mRRVRectangle.setLayoutParams(layoutParams);
        mERVEllipse.setLayoutParams(layoutParams);
    }

    private int dipToPixel(float dip) {
        // Converts density-independent pixels using the current display density and truncates the
        // result; for example, 460 dp at density 2.0 gives 920 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending auto-hide so it does not fire in the background. onResume shows the
        // menu again and arms a fresh timer.
        mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        recycleBitmap();

        // Pending UI messages are dropped so none of them reaches the views after the activity is
        // destroyed.
        mEventHandler.removeMessages(SHOW_MENU_LAYOUT);
        mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
        mEventHandler.removeMessages(HIDE_LOADING_LAYOUT);
        // A load still running stops, and the files it posted are dropped.
        if (mLoadThread != null) mLoadThread.stopThread();
        mEventHandler.removeMessages(UPDATE_MEDIA_FILE);
    }

    @Override
    public void onBackPressed() {
        // In the pager with no ruler, Back returns to the grid and cancels the hide timer. With a
        // ruler drawn, it asks whether to save it. In the grid, it leaves the activity.
        if (mGalleryType == GalleryType.VIEW_PAGER) {
            if (mRulerType == RulerType.NONE) {
                mGalleryType = GalleryType.GRID;

                mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
                mFLGalleryView.setVisibility(View.INVISIBLE);
                mLLGalleryGrid.setVisibility(View.VISIBLE);
            } else {
                showRulerSaveDialog();
            }
        } else if (mGalleryType == GalleryType.GRID) {
            finish();
        }
    }

    /**
     * On-screen back button; it follows the same steps as the system Back key in onBackPressed.
     */
    public void onBackButtonClick(View view) {
        if (mGalleryType == GalleryType.VIEW_PAGER) {
            if (mRulerType == RulerType.NONE) {
                mGalleryType = GalleryType.GRID;

                mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
                mFLGalleryView.setVisibility(View.INVISIBLE);
                mLLGalleryGrid.setVisibility(View.VISIBLE);
            } else {
                showRulerSaveDialog();
            }
        } else if (mGalleryType == GalleryType.GRID) {
            finish();
        }
    }

    private void showRulerSaveDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GalleryActivity.this, R.style.Theme_AppCompat_Dialog_Alert);

        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.galleryRulerSaveMessage);

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bitmap rulerImage = null;

                // Captures the visible ruler into its own bitmap. The dialog only appears when
                // mRulerType is not NONE, so one of these cases applies.
                switch (mRulerType) {
                    case LINE: {
                        rulerImage = getBitmapFromRulerView(mLRVLine, mLRVLine.getLeft(), mLRVLine.getTop(), mLRVLine.getRight(), mLRVLine.getBottom());
                    }
                    break;
                    case RECTANGLE: {
                        rulerImage = getBitmapFromRulerView(mRRVRectangle, mRRVRectangle.getLeft(), mRRVRectangle.getTop(), mRRVRectangle.getRight(), mRRVRectangle.getBottom());
                    }
                    break;
                    case ELLIPSE: {
                        rulerImage = getBitmapFromRulerView(mERVEllipse, mERVEllipse.getLeft(), mERVEllipse.getTop(), mERVEllipse.getRight(), mERVEllipse.getBottom());
                    }
                    break;
                }

                int nowIndex = mEVPGalleryViewPager.getCurrentItem();
                // Decodes the shown file from disk and copies it into a mutable ARGB_8888 bitmap,
                // a form a Canvas can draw on.
                Bitmap showImage = BitmapFactory.decodeFile(mFileList.get(nowIndex).getPath()).copy(Bitmap.Config.ARGB_8888, true);

                // Save the shown image with the ruler drawn over it as a new file
                ImageSaveThread imageSaveThread = new ImageSaveThread(getApplicationContext());
                imageSaveThread.setIsUsbCameraImage(false);
                // The merged image goes to a new .jpeg file path, so the original file is kept.
                imageSaveThread.setFilePath(MediaMuxerWrapper.getImageFile(".jpeg"));
                imageSaveThread.setSaveImage(showImage);
                imageSaveThread.setRulerImage(rulerImage);

                // The portrait flag is set only in portrait; otherwise the thread's own default
                // applies.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    imageSaveThread.setIsOrientationPortrait(true);
                }

                // Both callbacks come from the save thread, so each posts its work to
                // mEventHandler to reach the views on the UI thread.
                imageSaveThread.registerEventHandler(new ImageSaveThread.ImageSaveEvent() {
                    @Override
                    public void complete() {
                        mEventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On success the ruler is cleared and hidden and the grid is
                                // shown, the same as declining, with a toast added.
                                mRulerType = RulerType.NONE;
                                mLRVLine.reset();
                                mRRVRectangle.reset();
                                mERVEllipse.reset();

                                mLRVLine.setVisibility(View.GONE);
                                mRRVRectangle.setVisibility(View.GONE);
                                mERVEllipse.setVisibility(View.GONE);

                                mGalleryType = GalleryType.GRID;

                                mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
                                mFLGalleryView.setVisibility(View.INVISIBLE);
                                mLLGalleryGrid.setVisibility(View.VISIBLE);

                                Toast.makeText(getApplicationContext(), R.string.captureFinished, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void error(String reason) {
                        mEventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.errorImageSave, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                imageSaveThread.start();
            }
        });

        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining discards the ruler: it is reset, hidden and set back to NONE, then the
                // view returns to the grid.
                mRulerType = RulerType.NONE;
                mLRVLine.reset();
                mRRVRectangle.reset();
                mERVEllipse.reset();

                mLRVLine.setVisibility(View.GONE);
                mRRVRectangle.setVisibility(View.GONE);
                mERVEllipse.setVisibility(View.GONE);

                mGalleryType = GalleryType.GRID;

                mEventHandler.removeMessages(HIDE_MENU_LAYOUT);
                mFLGalleryView.setVisibility(View.INVISIBLE);
                mLLGalleryGrid.setVisibility(View.VISIBLE);
            }
        });

        alertDialog.create().show();
    }

    public Bitmap getBitmapFromRulerView(View view, int startX, int startY, int endX, int endY) {
        // Renders the view into a new bitmap the size of the view; view.draw paints it starting at
        // the bitmap's origin.
        int width = view.getWidth();
        int height = view.getHeight();
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);

        return returnedBitmap;
    }

    public void onShareButtonClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        // Once every file is deleted there is nothing to share.
        if (mFileList.isEmpty()) return;
        int nowIndex = mEVPGalleryViewPager.getCurrentItem();

        // The file is shared through a FileProvider content URI rather than a plain file path.
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", mFileList.get(nowIndex));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
    }

    public void onDeleteButtonClick(View view) {
        mEventHandler.sendEmptyMessage(SHOW_MENU_LAYOUT);

        // Once every file is deleted there is nothing left to delete.
        if (mFileList.isEmpty()) return;
        int nowPosition = mEVPGalleryViewPager.getCurrentItem();

        // The file is deleted from disk first, and only on success is it removed from the list and
        // the count lowered, so the list never drops a file still on disk. The count stops at 0;
        // for example, 1 becomes 0 and the title reads Image(0).
        if (mFileList.get(nowPosition).delete()) {
            mFileList.remove(nowPosition);

            mFileTotalCount--;
            if (mFileTotalCount < 0) {
                mFileTotalCount = 0;
            }

            switch (mMediaType) {
                case IMAGE:
                    mTVGalleryTitle.setText(String.format("Image(%d)", mFileTotalCount));

                    break;
                case VIDEO:
                    mTVGalleryTitle.setText(String.format("Video(%d)", mFileTotalCount));

                    break;
            }

            mGalleryPagerAdapter.notifyDataSetChanged();
            mGalleryThumbnailAdapter.notifyDataSetChanged();
            mGalleryGridAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), R.string.deleteFail, Toast.LENGTH_LONG).show();
        }
    }

    public void onRulerLineClick(View view) {
        // Rulers work only for images. Pressing the active ruler again hides it; pressing another
        // ruler replaces the current one.
        if (mMediaType == MediaType.IMAGE) {
            if (mRulerType == RulerType.LINE) {
                mRulerType = RulerType.NONE;
                mLRVLine.setVisibility(View.GONE);
            } else {
                // A value of -1 means there is no calibration yet: a toast is shown and the
                // current ruler state is left unchanged.
                int pixelsIn1mm = SMDocument.getDocument().getCalibrationDiameter();
                if (pixelsIn1mm == -1) {
                    Toast.makeText(getApplicationContext(), R.string.calibrationNeedful, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only one ruler is visible at a time, so the other two are hidden.
                mLRVLine.setVisibility(View.VISIBLE);
                mRRVRectangle.setVisibility(View.GONE);
                mERVEllipse.setVisibility(View.GONE);

                mRulerType = RulerType.LINE;
                // The ruler receives the calibration value so it can measure in millimetres.
                mLRVLine.setPixelsIn1mm(pixelsIn1mm);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.galleryRulerOnlyImage, Toast.LENGTH_LONG).show();
        }
    }

    public void onRulerRectangleClick(View view) {
        // Works like onRulerLineClick, but for the rectangle ruler.
        if (mMediaType == MediaType.IMAGE) {
            if (mRulerType == RulerType.RECTANGLE) {
                mRulerType = RulerType.NONE;
                mRRVRectangle.setVisibility(View.GONE);
            } else {
                int pixelsIn1mm = SMDocument.getDocument().getCalibrationDiameter();
                if (pixelsIn1mm == -1) {
                    Toast.makeText(getApplicationContext(), R.string.calibrationNeedful, Toast.LENGTH_LONG).show();
                    return;
                }

                mLRVLine.setVisibility(View.GONE);
                mRRVRectangle.setVisibility(View.VISIBLE);
                mERVEllipse.setVisibility(View.GONE);

                mRulerType = RulerType.RECTANGLE;
                mRRVRectangle.setPixelsIn1mm(pixelsIn1mm);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.galleryRulerOnlyImage, Toast.LENGTH_LONG).show();
        }
    }

    public void onRulerEllipseClick(View view) {
        // Works like onRulerLineClick, but for the ellipse ruler.
        if (mMediaType == MediaType.IMAGE) {
            if (mRulerType == RulerType.ELLIPSE) {
                mRulerType = RulerType.NONE;
                mERVEllipse.setVisibility(View.GONE);
            } else {
                int pixelsIn1mm = SMDocument.getDocument().getCalibrationDiameter();
                if (pixelsIn1mm == -1) {
                    Toast.makeText(getApplicationContext(), R.string.calibrationNeedful, Toast.LENGTH_LONG).show();
                    return;
                }

                mLRVLine.setVisibility(View.GONE);
                mRRVRectangle.setVisibility(View.GONE);
                mERVEllipse.setVisibility(View.VISIBLE);

                mRulerType = RulerType.ELLIPSE;
                mERVEllipse.setPixelsIn1mm(pixelsIn1mm);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.galleryRulerOnlyImage, Toast.LENGTH_LONG).show();
        }
    }

    private void recycleBitmap() {
    }
}
