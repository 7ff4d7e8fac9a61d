/*
 * Stand-in for MediaFacer's video reader (not served here): queries MediaStore through the
 * context's ContentResolver, one VideoContent a row.
 */
package com.CodeBoy.MediaFacer;

import android.content.Context;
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
        return MediaFacer.query(context, contentLocation,
                c -> new VideoContent(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)));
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
