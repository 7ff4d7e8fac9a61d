/*
 * Stand-in for MediaFacer's picture reader (not served here): queries MediaStore through the
 * context's ContentResolver, one PictureContent a row.
 */
package com.CodeBoy.MediaFacer;

import android.content.Context;
import android.database.Cursor;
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
        ArrayList<PictureContent> pictures = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED};
        try (Cursor cursor = context.getContentResolver().query(contentLocation, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                pictures.add(new PictureContent(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
            }
        }
        return pictures;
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
