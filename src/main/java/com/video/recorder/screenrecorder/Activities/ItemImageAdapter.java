/*
 * Builds the screenshot grid's tiles in code: a FrameLayout with a centre-cropped ImageView as
 * child 0 and a small accent square in the top-right corner as child 1. getView reuses a recycled
 * tile when the grid passes one. It then sizes the tile to the item's square size, decodes the
 * image scaled down for that size and shows the square only for chosen items. Items are read from
 * the list given at construction, not from a copy.
 */
package com.video.recorder.screenrecorder.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.recorder.screenrecorder.Floatingview.ItemImage;
import com.video.recorder.screenrecorder.Model.ItemImageClick;
import com.video.recorder.screenrecorder.R;

import java.util.ArrayList;

/**
 * Grid tiles for the screenshots: each image square at its item's size, with a mark in the corner
 * while it is chosen. The grid's own listeners handle the clicks.
 */
public class ItemImageAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ItemImage> lstImage;

    public ItemImageAdapter(Context context, ArrayList<ItemImage> lstImage, ItemImageClick itemImageClick) {
        this.context = context;
        this.lstImage = lstImage;
    }

    @Override
    public int getCount() {
        return lstImage.size();
    }

    @Override
    public Object getItem(int position) {
        return lstImage.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the ids of later items shift when an earlier one is
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemImage item = lstImage.get(position);
        // A recycled tile always holds the two children in the order added below, and the code
        // after this block reaches them by that index.
        FrameLayout tile = (FrameLayout) convertView;
        if (tile == null) {
            tile = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View mark = new View(context);
            mark.setBackgroundResource(R.color.colorAccent);
            // The mark's side comes from the item that first builds the tile: an eighth of its
            // size, at least 1 pixel, so 240 gives 30. A recycled tile keeps that mark.
            int markSize = Math.max(item.getSize() / 8, 1);
            tile.addView(mark, new FrameLayout.LayoutParams(markSize, markSize, Gravity.TOP | Gravity.END));
        }
        // Set on every call, because a recycled tile may come from an item of another size.
        tile.setLayoutParams(new AbsListView.LayoutParams(item.getSize(), item.getSize()));
        ((ImageView) tile.getChildAt(0)).setImageBitmap(decodeSampled(item.getPathImage(), item.getSize()));
        // Set both ways, because a recycled tile may still show the previous item's state.
        tile.getChildAt(1).setVisibility(item.isStatusChoose() ? View.VISIBLE : View.GONE);
        return tile;
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers the tile.
     */
    private static Bitmap decodeSampled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the shorter side, halved once more, still reaches size. A
        // 1080x1920 image for a 240 tile gives 540 at 2, 270 at 4 and 135 at 8, which is below
        // 240, so it stops at 4 and decodes about 270x480. A size of 0 or less keeps 1.
        while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
