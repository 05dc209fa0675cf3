/*
 * Lets a Bitmap travel inside serialized objects, since the Bitmap itself is transient and not
 * written. The constructor stores PNG bytes, and getBitmap decodes them again on first use after
 * deserialization.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Serializable holder of one Bitmap, kept as PNG bytes so that it survives the stored RadioResult.
 */
public class BitmapDataObject implements Serializable {

    private final byte[] imageBytes;
    private transient Bitmap bitmap;

    public BitmapDataObject(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            imageBytes = null;
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            imageBytes = stream.toByteArray();
        }
    }

    public Bitmap getBitmap() {
        // After deserialization the transient field is null, so the bitmap is decoded once and
        // then cached.
        if (bitmap == null && imageBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        return bitmap;
    }
}
