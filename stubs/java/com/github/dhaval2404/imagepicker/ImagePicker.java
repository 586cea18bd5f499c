// Stand-in for the image picker library com.github.dhaval2404.imagepicker (the code's t1.a_2):
// ImagePicker.with(activity).compress(kb).maxResultSize(w, h).saveDir(dir).start() lets the user
// pick an image with the system's ACTION_GET_CONTENT picker (image/*) and returns its content Uri
// as the result data (request code REQUEST_CODE). The library's own activity, which also scales,
// compresses and copies the image into saveDir, is not rebuilt: those settings are kept on the
// Intent as extras only. getError reads the error text of a RESULT_ERROR result.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

public final class ImagePicker {

    public static final int REQUEST_CODE = 2404;
    public static final int RESULT_ERROR = 64;

    public static final String EXTRA_ERROR = "extra.error";
    static final String EXTRA_MAX_SIZE = "extra.image_max_size";
    static final String EXTRA_MAX_WIDTH = "extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "extra.max_height";
    static final String EXTRA_SAVE_DIRECTORY = "extra.save_directory";

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** The error text of a RESULT_ERROR result. */
    public static String getError(Intent data) {
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        return error != null ? error : "Unknown Error!";
    }

    public static final class Builder {
        private final Activity activity;
        private long maxSizeKb;
        private int maxWidth;
        private int maxHeight;
        private File saveDir;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb * 1024L;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            this.maxWidth = width;
            this.maxHeight = height;
            return this;
        }

        public Builder saveDir(File dir) {
            this.saveDir = dir;
            return this;
        }

        public void start() {
            start(REQUEST_CODE);
        }

        public void start(int requestCode) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(EXTRA_MAX_SIZE, maxSizeKb);
            pick.putExtra(EXTRA_MAX_WIDTH, maxWidth);
            pick.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
            if (saveDir != null) pick.putExtra(EXTRA_SAVE_DIRECTORY, saveDir.getAbsolutePath());
            try {
                activity.startActivityForResult(pick, requestCode);
            } catch (ActivityNotFoundException e) {
                // No picker app on the device: nothing can be picked; say so.
                Toast.makeText(activity, "No app found to pick an image.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
