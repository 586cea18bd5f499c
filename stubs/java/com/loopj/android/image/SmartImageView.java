// Stand-in for loopj's SmartImageView: an ImageView (usable from XML layouts) whose setImageUrl
// downloads the image over HTTP (HttpURLConnection, off the main thread, with a small in-memory
// cache) and sets the bitmap on the main thread; a newer setImageUrl supersedes a download still
// running. A failed download leaves the view as it was.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

    private SmartImageTask currentTask;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, SmartImageTask.OnCompleteListener completeListener) {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (url == null) return;
        currentTask = new SmartImageTask(url, bitmap -> {
            setImageBitmap(bitmap);
            if (completeListener != null) completeListener.onComplete();
        });
        currentTask.start();
    }
}
