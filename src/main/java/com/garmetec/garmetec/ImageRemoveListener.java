/*
 * Removes one attached image after the user confirms in the dialog. It finds the MediaItem in the
 * owner's imageList by URI string, flags uploaded items (status 3 or 4) as deleted and saves them
 * or deletes a local-only row from the media table, then takes it out of the list. The image,
 * marker and caption views are removed from the container in every case, and an empty list hides
 * the submit step and upload hint.
 */
package com.garmetec.garmetec;

import app.data.DbManager;
import app.data.MediaItem;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.image.SmartImageView;

// removal on click:
class ImageRemoveListener implements DialogInterface.OnClickListener {

    final Uri uri;
    final SmartImageView imageView;
    final ImageView thumbView;
    final EditText captionView;
    final ActivityShakingReport owner;

    ImageRemoveListener(ActivityShakingReport owner, Uri uri, SmartImageView imageView, ImageView thumbView, EditText captionView) {
        this.owner = owner;
        this.uri = uri;
        this.imageView = imageView;
        this.thumbView = thumbView;
        this.captionView = captionView;
    }

    public void onClick(DialogInterface dialog, int whichButton){
        // remove image view
        for (int i=0; i<owner.imageList.size(); i++) {
            MediaItem entry = (MediaItem) owner.imageList.get(i);
            // Only the first matching URI is handled; the loop stops after it.
            if (entry.uri.equals(uri.toString())) {
                if (entry.status == 4 || entry.status == 3) {
                    // ... remove from server ...
                    entry.deleted = true;
                    MediaItem.save(entry);
                }
                else if (entry.id > 0) {
                    // ... only stored locally:
                    DbManager.delete("media", "_id=" + entry.id);
                }
                owner.imageList.remove(i);
                // With one image fewer the photo button is faded back in.
                owner.showAddButton();
                // Reset also if previous upload failed:
                owner.findViewById(R.id.upload_status).setVisibility(View.GONE);
                break;
            }
        }

        ((LinearLayout)owner.imageContainer).removeView(imageView);
        ((LinearLayout)owner.imageContainer).removeView(thumbView);
        ((LinearLayout)owner.imageContainer).removeView(captionView);

        // Hides the step once no images remain.
        if (owner.imageList.size() == 0) {
            // hide second step:
            owner.hideSubmitButton();
            owner.uploadHintView.setVisibility(View.GONE);
        }
    }
}
