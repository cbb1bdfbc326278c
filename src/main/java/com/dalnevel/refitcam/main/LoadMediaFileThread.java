/*
 * Lists the image or video folder under the public DCIM directory on this worker thread and hands
 * the files, in reverse name order, to a listener in windows of at most 200. run reports the total
 * first, then one onUpdateMediaFile per file from the caller-set offset, then onLoadComplete. An
 * unset or unreadable folder gives onLoadFail instead. All callbacks run on this thread, not the
 * caller's.
 */
package com.dalnevel.refitcam.main;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LoadMediaFileThread extends Thread {
    private final String TAG = LoadMediaFileThread.class.getSimpleName();

    private final int MAX_LOAD_COUNT = 200;

    public interface MediaFileLoadThreadEvent {
        void onFileTotalCount(int totalCount);
        void onUpdateMediaFile(File mediaFile);
        void onLoadComplete();
        void onLoadFail();
    }

    private Context mContext = null;
    private DataDefine.MediaType mMediaType = DataDefine.MediaType.NONE;
    private MediaFileLoadThreadEvent mEventHandler = null;

    private File mDirectory = null;

    /**
     * Volatile so that stopThread, called from another thread, ends the loop in
     * updateMediaFileList at its next check.
     */
    private volatile boolean mIsStop = false;
    private int mLoadedCount = 0;
    private ArrayList<File> mFileList = null;

    /**
     * No handler and no initComponent call here, so mDirectory stays null and run returns without
     * any callback.
     */
    public LoadMediaFileThread(Context context, DataDefine.MediaType mediaType) {
        mContext = context;
        mMediaType = mediaType;
    }

    public LoadMediaFileThread(Context context, DataDefine.MediaType mediaType, MediaFileLoadThreadEvent eventHandler) {
        mContext = context;
        mMediaType = mediaType;
        mEventHandler = eventHandler;

        initComponent();
    }

    private void initComponent() {
        switch (mMediaType) {
            case NONE:
                mDirectory = null;
                break;
            case IMAGE:
                mDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam/Image");
                break;
            case VIDEO:
                mDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RefitCam/Video");
                break;
        }
    }

    @Override
    public void run() {
        super.run();

        if (mDirectory == null) {
            if (mEventHandler != null)
                mEventHandler.onLoadFail();

            return;
        }

        if (loadMediaFileList() == true) {
            updateMediaFileList();
        }
        else {
            if (mEventHandler != null)
                mEventHandler.onLoadFail();
        }
    }

    private void updateMediaFileList() {
        int endPosition = 0;

        // Example: with 450 files, offset 200 leaves 250, so the window ends at 400; offset 400
        // leaves 50, so it ends at 450. An offset at or past the size runs the loop zero times.
        if (mFileList.size() - mLoadedCount > MAX_LOAD_COUNT)
            endPosition = mLoadedCount + MAX_LOAD_COUNT;
        else
            endPosition = mFileList.size();

        for (int i = mLoadedCount; i < endPosition && mIsStop == false; i++) {
            File mediaFile = mFileList.get(i);

            if (mEventHandler != null)
                mEventHandler.onUpdateMediaFile(mediaFile);

            try {
                // An interrupt is only printed; the loop goes on.
                sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Sent even when stopThread cut the loop short or the window was empty.
        if (mEventHandler != null)
            mEventHandler.onLoadComplete();
    }

    private boolean loadMediaFileList() {
        File[] fileArray = mDirectory.listFiles();
        // listFiles gives null for a path that is not a readable directory, which run turns into
        // onLoadFail.
        if (fileArray == null)
            return false;

        Arrays.sort(fileArray, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // Arguments are swapped, so the order is descending by name, ignoring case.
                return file2.getName().compareToIgnoreCase(file1.getName());
            }
        });

        mFileList = new ArrayList<>(Arrays.asList(fileArray));

        if (mEventHandler != null)
            mEventHandler.onFileTotalCount(mFileList.size());

        return true;
    }

    public void stopThread() {
        mIsStop = true;
    }

    /**
     * Set this before start(); the window is computed from it inside run.
     */
    public void setNowLoadedCount(int loadedCount) {
        mLoadedCount = loadedCount;
    }
}
