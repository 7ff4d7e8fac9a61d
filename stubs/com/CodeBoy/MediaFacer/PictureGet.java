/*
 * Stand-in for MediaFacer's picture reader (not served here): queries MediaStore through the
 * context's ContentResolver, one PictureContent a row.
 */
package com.CodeBoy.MediaFacer;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class PictureGet {
    public static final Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private final Context context;

    PictureGet(Context context) {
        this.context = context;
    }

    public ArrayList<PictureContent> getAllPictureContents(Uri contentLocation) {
        return MediaFacer.query(context, contentLocation,
                c -> new PictureContent(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)));
    }

    public static class PictureContent {
        public final String picturName;
        public final String picturePath;
        public final long pictureSize;
        public final long date_modified;

        PictureContent(String picturName, String picturePath, long pictureSize, long dateModified) {
            this.picturName = picturName;
            this.picturePath = picturePath;
            this.pictureSize = pictureSize;
            this.date_modified = dateModified;
        }
    }
}
