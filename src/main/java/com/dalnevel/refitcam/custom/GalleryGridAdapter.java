/*
 * Builds each grid cell in getView. A recycled cell is reused, otherwise the layout given to the
 * constructor is inflated, and the media type fixed at construction decides for every position how
 * the thumbnail is filled.
 */
package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalnevel.refitcam.main.DataDefine.MediaType;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Thumbnails of the shared file list for the gallery grid. The layout is a single ImageView; an
 * image is loaded through Picasso, a video shows its first frame, or a play icon without one.
 */
public class GalleryGridAdapter extends ArrayAdapter<File> {
    private final String TAG = GalleryGridAdapter.class.getSimpleName();

    /**
     * Side in pixels of the square that Picasso decodes each image thumbnail to.
     */
    private static final int THUMBNAIL_SIZE = 240;

    private int mLayout = 0;
    private MediaType mMediaType = MediaType.NONE;

    public GalleryGridAdapter(Context context, int layout, ArrayList<File> fileList, MediaType mediaType) {
        super(context, layout, fileList);
        this.mLayout = layout;
        this.mMediaType = mediaType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout's root to be an ImageView. A recycled cell carries no
        // per-position state over, since every branch below sets its image again.
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false));
        File file = getItem(position);

        if (mMediaType == MediaType.VIDEO) {
            // Decoded on the calling thread on every call. A null result, such as for a file that
            // cannot be read, falls back to the play icon.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            } else {
                imageView.setImageResource(android.R.drawable.ic_media_play);
            }
        } else {
            Picasso.get().load(file).resize(THUMBNAIL_SIZE, THUMBNAIL_SIZE).centerCrop().into(imageView);
        }
        return imageView;
    }
}
