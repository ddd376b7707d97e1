package com.dalrelio.puzzlekids.utils;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Common {

    /**
     * Told once the picture is in its ImageView, so the board can be built from it.
     */
    public interface ILoaderCallback {
        void pictureLoad();
    }

    /**
     * Shows the asset folder/assetName in the ImageView, then calls the callback's pictureLoad.
     * An asset that can't be read leaves the view empty and calls nothing.
     */
    public static void setPicFromAsset(ImageView imageView, String assetName, ILoaderCallback callback, String folder) {
        try (InputStream stream = imageView.getContext().getAssets().open(folder + "/" + assetName)) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        callback.pictureLoad();
    }
}
