/*
 * Holds one surface snapshot: the raw pixel bytes in a MemoryFile, the bitmap's width and height,
 * a background Paint and a settings map that StylesFactory fills. writeBitmap fills the file and
 * size from a Bitmap, and readBitmap copies the bytes back into a bitmap that must already have
 * that size and layout. writeExternal and readExternal use a hand-written stream in which each
 * section begins with an int tag that checkTag verifies. After clean, the MemoryFile is closed and
 * the other fields are null, so the state can no longer be read or written.
 */
package com.selrolor.selrolor.surface;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.MemoryFile;

import com.selrolor.selrolor.OutOfMemoryException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * writeExternal carries the pixels of the transient MemoryFile, then size, background and
 * settings.
 */
public class HistoryState implements Externalizable {
    /**
     * Written as the first long of the stream and compared by readExternal, so changing it makes
     * older streams fail with IOException.
     */
    private static final long serialVersionUID = 3715497093188481538L;

    /**
     * writeExternal writes these fields explicitly; the transient marker has no effect on
     * Externalizable output.
     */
    public transient MemoryFile file;
    public transient Point size = new Point();
    public transient Paint background = new Paint();
    public transient HashMap<Integer, Object> settings = new HashMap<Integer, Object>();

    public void writeBitmap(Bitmap bitmap, int i) throws OutOfMemoryException {
        // One byte per stored pixel byte, e.g. a 100x50 ARGB_8888 bitmap has 400 row bytes and
        // needs 20000 bytes.
        int size = bitmap.getRowBytes() * bitmap.getHeight();
        byte[] bb;
        try {
            bb = new byte[size];
        } catch (OutOfMemoryError e) {
            // Wrapped so that RetryOnOutOfMemory callers see OutOfMemoryException and not the raw
            // error.
            throw new OutOfMemoryException(e);
        }
        Buffer buffer = ByteBuffer.wrap(bb);
        bitmap.copyPixelsToBuffer(buffer);

        try {
            // A new MemoryFile is made on each call, named from the queue index passed in.
            this.file = new MemoryFile("file" + i, size);
            this.file.writeBytes(bb, 0, 0, bb.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // restoreState reads this size to resize the surface bitmap before readBitmap.
        this.size.x = bitmap.getWidth();
        this.size.y = bitmap.getHeight();
    }

    void readBitmap(Bitmap bitmap) throws OutOfMemoryException {
        byte[] bb;
        try {
            // The buffer takes the file's length, so the target bitmap must have the same row
            // bytes and height as the one written.
            bb = new byte[this.file.length()];
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e);
        }
        try {
            this.file.readBytes(bb, 0, 0, bb.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Buffer buffer = ByteBuffer.wrap(bb);
        try {
            bitmap.copyPixelsFromBuffer(buffer);
        } catch (Exception e) {
        }
    }

    /**
     * HistoryHelper calls this before a slot is reused; any later use of size, background or
     * settings meets null.
     */
    public void clean() {
        if (this.file != null)
            this.file.close();
        this.size = null;
        this.background = null;
        this.settings = null;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout is version, FILE_TAG length bytes, POINT_TAG x y, PAINT_TAG color
        // strokeWidth, settings, end tag. readExternal must read in exactly this order.
        out.writeLong(serialVersionUID);
        writeFile(file, out);
        writePoint(size, out);
        writePaint(background, out);
        out.writeObject(settings);
        out.writeInt(STREAM_ENDTAG);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is checked before anything else is read, so a mismatched stream stops with
        // no partial state.
        long versionUID = in.readLong();
        if (serialVersionUID != versionUID) {
            throw new IOException("Invalid object version");
        }
        file = readFile(in);
        size = readPoint(in);
        background = readPaint(in);
        // Read with standard Java serialization, so each value in the map must be Serializable;
        // the cast is unchecked.
        settings = (HashMap<Integer, Object>) in.readObject();
        checkTag(STREAM_ENDTAG, in.readInt());
    }


    /**
     * The chunk size used by both writeFile and readFile.
     */
    private static final int BUFFER_SIZE = 256;

    /**
     * Each section begins with one of these markers, and a marker read in the wrong place makes
     * checkTag throw IOException.
     */
    private static final int FILE_TAG = 0x101;
    private static final int POINT_TAG = 0x102;
    private static final int PAINT_TAG = 0x103;
    private static final int STREAM_ENDTAG = 0x104;

    private void writePoint(Point point, ObjectOutput out) throws IOException {
        out.writeInt(POINT_TAG);
        out.writeInt(point.x);
        out.writeInt(point.y);
    }

    private Point readPoint(ObjectInput in) throws IOException {
        checkTag(POINT_TAG, in.readInt());
        Point p = new Point();
        p.x = in.readInt();
        p.y = in.readInt();
        return p;
    }

    private void writePaint(Paint pnt, ObjectOutput out) throws IOException {
        out.writeInt(PAINT_TAG);
        // Only the colour and stroke width are kept; readPaint leaves every other Paint property
        // at its default.
        out.writeInt(pnt.getColor());
        out.writeFloat(pnt.getStrokeWidth());
    }

    private Paint readPaint(ObjectInput in) throws IOException {
        checkTag(PAINT_TAG, in.readInt());
        Paint p = new Paint();
        p.setColor(in.readInt());
        p.setStrokeWidth(in.readFloat());
        return p;
    }

    private void writeFile(MemoryFile file, ObjectOutput out) throws IOException {
        out.writeInt(FILE_TAG);
        int length = file.length();
        // The length prefix tells readFile how many bytes to copy back.
        out.writeInt(length);
        InputStream in = null;
        try {
            in = file.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int pos = 0;
            while (pos < length) {
                // Each chunk is written with the count that read actually returned, and pos
                // advances by the same amount until length bytes are copied.
                int actual = in.read(buffer);
                out.write(buffer, 0, actual);
                pos += actual;
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private MemoryFile readFile(ObjectInput in) throws IOException {
        checkTag(FILE_TAG, in.readInt());
        int length = in.readInt();
        // Deserializing has no index parameter, so the name comes from the queue's current index.
        MemoryFile file = new MemoryFile("file" + HistoryHelper.QUEUE.getCurrentIndex(), length);
        byte[] buffer = new byte[BUFFER_SIZE];
        int out = 0;
        int n;
        while (out < length) {
            // The last chunk is trimmed to what remains, e.g. length 600 reads 256, 256 and then
            // 88, because 512+256 is at least 600.
            if (out + BUFFER_SIZE >= length) {
                n = length - out;
            } else {
                n = BUFFER_SIZE;
            }
            // read may return fewer bytes than asked, so n becomes the actual count before the
            // write and the offset step.
            n = in.read(buffer, 0, n);
            file.writeBytes(buffer, 0, out, n);
            out += n;
        }
        return file;
    }

    /**
     * Both values appear in the message, so a stream out of order shows which section was found.
     */
    private void checkTag(int expected, int value) throws IOException {
        if (value != expected) {
            throw new IOException(String.format("Invalid tag. Expected: %s, got: %s", expected, value));
        }
    }
}
