package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.main.DataDefine.MediaType;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * One page per file of the shared list: an image fitted to the screen, or a video's first frame
 * with a play icon. A tap on the page reports onClick, a tap on the play icon onIconClick.
 */
public class GalleryPagerAdapter extends PagerAdapter {
    private final String TAG = GalleryPagerAdapter.class.getSimpleName();

    public interface GalleryPagerAdapterEvent {
        void onClick();

        void onIconClick();
    }

    private Context mContext = null;
    private GalleryPagerAdapterEvent mEventHandler = null;
    private ArrayList<File> mFileList = null;
    private MediaType mMediaType = MediaType.NONE;

    public GalleryPagerAdapter(Context context, GalleryPagerAdapterEvent eventHandler, ArrayList<File> fileList, MediaType mediaType) {
        this.mContext = context;
        this.mEventHandler = eventHandler;
        this.mFileList = fileList;
        this.mMediaType = mediaType;
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mContext).inflate(R.layout.gallery_pager_item, container, false);
        ImageView imageView = page.findViewById(R.id.iv_galleryPagerImage);
        File file = mFileList.get(position);

        if (mMediaType == MediaType.VIDEO) {
            imageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));

            View playIcon = page.findViewById(R.id.iv_galleryPagerPlay);
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEventHandler.onIconClick();
                }
            });
        } else {
            // Decoded no larger than the screen; smaller images keep their size.
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            Picasso.get().load(file).resize(metrics.widthPixels, metrics.heightPixels).centerInside().onlyScaleDown().into(imageView);
        }

        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEventHandler.onClick();
            }
        });

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt after every change of the list, so a deleted file's page goes away.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
