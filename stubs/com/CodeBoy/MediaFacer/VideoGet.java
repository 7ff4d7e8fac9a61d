/*
 * Stand-in for MediaFacer's video reader (not served here): queries MediaStore through the
 * context's ContentResolver, one VideoContent a row.
 */
package com.CodeBoy.MediaFacer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class VideoGet {
    public static final Uri externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Context context;

    VideoGet(Context context) {
        this.context = context;
    }

    public ArrayList<VideoContent> getAllVideoContent(Uri contentLocation) {
        ArrayList<VideoContent> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED};
        try (Cursor cursor = context.getContentResolver().query(contentLocation, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                videos.add(new VideoContent(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
            }
        }
        return videos;
    }

    public static class VideoContent {
        public final String videoName;
        public final String path;
        public final long videoSize;
        public final long date_modified;

        VideoContent(String videoName, String path, long videoSize, long dateModified) {
            this.videoName = videoName;
            this.path = path;
            this.videoSize = videoSize;
            this.date_modified = dateModified;
        }
    }
}
