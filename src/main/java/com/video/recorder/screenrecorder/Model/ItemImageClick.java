/*
 * Listener with separate callbacks for a click and a long click on an ItemImage.
 */
package com.video.recorder.screenrecorder.Model;

import com.video.recorder.screenrecorder.Floatingview.ItemImage;

public interface ItemImageClick {
    void onItemImageClick(ItemImage item);

    void onItemImageLongClick(ItemImage item);


}
