/*
 * Stand-in for the MediaFacer library (a MediaStore reader, not served here): hands out the
 * video and picture readers for a context.
 */
package com.CodeBoy.MediaFacer;

import android.content.Context;

public final class MediaFacer {
    private MediaFacer() {
    }

    public static VideoGet withVideoContex(Context context) {
        return new VideoGet(context);
    }

    public static PictureGet withPictureContex(Context context) {
        return new PictureGet(context);
    }
}
