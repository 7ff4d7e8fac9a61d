// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby.connection;

import android.os.ParcelFileDescriptor;
import java.util.concurrent.atomic.AtomicLong;

public final class Payload {
    public interface Type {
        int BYTES = 1;
        int FILE = 2;
        int STREAM = 3;
    }

    /** A file payload: the receiver's copy on disk, or null on the sending side. */
    public static final class File {
        private final java.io.File javaFile;

        File(java.io.File javaFile) { this.javaFile = javaFile; }

        public java.io.File asJavaFile() { return javaFile; }
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;
    final ParcelFileDescriptor source; // set on the sending side of a FILE payload

    Payload(long id, int type, byte[] bytes, File file, ParcelFileDescriptor source) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
        this.source = source;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(NEXT_ID.getAndIncrement(), Type.BYTES, bytes, null, null);
    }

    public static Payload fromFile(ParcelFileDescriptor descriptor) {
        return new Payload(NEXT_ID.getAndIncrement(), Type.FILE, null, new File(null), descriptor);
    }

    public long getId() { return id; }

    public int getType() { return type; }

    public byte[] asBytes() { return bytes; }

    public File asFile() { return file; }
}
