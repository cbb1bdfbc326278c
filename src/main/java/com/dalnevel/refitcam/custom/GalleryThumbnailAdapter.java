/*
 * Frames the selected position. setSelectItemIndex stores the index and redraws the list, and
 * getView lets the parent build the thumbnail, then paints its background with the selected color
 * or clears it on a recycled view.
 */
package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.main.DataDefine.MediaType;

import java.io.File;
import java.util.ArrayList;

/**
 * The pager's thumbnail strip: the grid's thumbnails, with the page shown in the pager framed.
 */
public class GalleryThumbnailAdapter extends GalleryGridAdapter {
    private final String TAG = GalleryThumbnailAdapter.class.getSimpleName();

    /**
     * Starts at 0, so the first item is framed until an index is set; an index outside the list
     * frames nothing.
     */
    private int mSelectItemIndex = 0;

    public GalleryThumbnailAdapter(Context context, int layout, ArrayList<File> fileList, MediaType mediaType) {
        super(context, layout, fileList, mediaType);
    }

    public void setSelectItemIndex(int index) {
        mSelectItemIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundColor(position == mSelectItemIndex ? getContext().getResources().getColor(R.color.selected) : Color.TRANSPARENT);
        return view;
    }
}
