/*
 * Stand-in for the MediaFacer library (a MediaStore reader, not served here): hands out the
 * video and picture readers for a context.
 */
package com.CodeBoy.MediaFacer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import java.util.ArrayList;
import java.util.function.Function;

public final class MediaFacer {
    private MediaFacer() {
    }

    public static VideoGet withVideoContex(Context context) {
        return new VideoGet(context);
    }

    public static PictureGet withPictureContex(Context context) {
        return new PictureGet(context);
    }

    /** One item a MediaStore row of the uri, made from its name, path, size and modification time. */
    static <T> ArrayList<T> query(Context context, Uri uri, Function<Cursor, T> item) {
        ArrayList<T> items = new ArrayList<>();
        String[] projection = {MediaColumns.DISPLAY_NAME, MediaColumns.DATA, MediaColumns.SIZE, MediaColumns.DATE_MODIFIED};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                items.add(item.apply(cursor));
            }
        }
        return items;
    }
}
