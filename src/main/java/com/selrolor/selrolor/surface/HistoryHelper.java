/*
 * Keeps the undo and redo history of the drawing surface as snapshots in one static circular
 * queue, constructed with capacity 13. Each snapshot copies the bitmap's pixels into a MemoryFile
 * and stores the style state through StylesFactory. Undo and redo move the queue's cursor and
 * restore the entry found there. Restoring asks the Surface for a bitmap of the saved size, which
 * reaches back into initBitmap. initBitmap must have run before saveState stores any pixels.
 */
package com.selrolor.selrolor.surface;

import android.graphics.Bitmap;
import android.util.Log;

import com.selrolor.selrolor.OutOfMemoryException;
import com.selrolor.selrolor.RetryOnOutOfMemory;
import com.selrolor.selrolor.style.StylesFactory;
import com.selrolor.selrolor.util.CircularQueue;

import java.lang.reflect.InvocationTargetException;

/**
 * Helper class that is responsible for undo/redo operations.
 */
public class HistoryHelper {
    /**
     * Static, so every HistoryHelper shares it, and HistoryState.readFile reads its current index
     * to name new MemoryFiles.
     */
    public static CircularQueue<HistoryState> QUEUE = new CircularQueue<HistoryState>(13);

    private final Surface mSurface;
    private Bitmap mBitmap;

    public HistoryHelper(Surface surface) {
        this.mSurface = surface;
    }

    public void initBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public void saveState() {
        // The entry after the current index is the slot that push replaces, so its MemoryFile is
        // closed before the new snapshot is taken.
        HistoryState oldState = QUEUE.get(QUEUE.getCurrentIndex() + 1);
        if (oldState != null) {
            oldState.clean();
        }
        HistoryState state = new HistoryState();
        saveState(state);
        QUEUE.push(state);
    }

    public boolean isEmpty() {
        return QUEUE.isEmpty();
    }

    private void saveState(final HistoryState state) {
        // Before initBitmap, the state is left empty but saveState still pushes it, with a null
        // file.
        if (this.mBitmap != null) {
            new RetryOnOutOfMemory() {
                @Override
                public void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException {
                    // The current queue index only goes into the MemoryFile name; writeBitmap
                    // reports a failed buffer allocation as OutOfMemoryException for
                    // RetryOnOutOfMemory.
                    state.writeBitmap(mBitmap, QUEUE.getCurrentIndex());
                }
            }.runNoException();
            StylesFactory.saveState(state);
            Log.d("Sketch n Draw", "Surface state successfully saved");
        }
    }

    public void undo() {
        // Does nothing when there is no earlier entry; redo below does the same at the newest one.
        if (QUEUE.isPrevAvailable()) {
            HistoryState state = QUEUE.prev();
            restoreState(state);
        }
    }

    public void redo() {
        if (QUEUE.isNextAvailable()) {
            HistoryState state = QUEUE.next();
            restoreState(state);
        }
    }

    public void clear() {
        QUEUE.clear();
    }

    /**
     * The state is pushed first so the queue's current entry matches what is shown. As in
     * saveState, the state it replaces has its MemoryFile closed.
     */
    public void putState(HistoryState state) {
        HistoryState oldState = QUEUE.get(QUEUE.getCurrentIndex() + 1);
        if (oldState != null) {
            oldState.clean();
        }
        QUEUE.push(state);
        restoreState(state);
    }

    private void restoreState(final HistoryState state) {
        // When the size differs, Surface.newBitmap creates a bitmap and passes it through
        // setBitmap to initBitmap, so mBitmap already has the saved size when readBitmap fills it;
        // it also clears the controller.
        mSurface.newBitmap(state.size.x, state.size.y);
        new RetryOnOutOfMemory() {
            @Override
            public void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException {
                state.readBitmap(mBitmap);
            }
        }.runNoException();
        StylesFactory.restoreState(state);
        Log.d("Sketch n Draw", "Surface state successfully restored");
    }

    public HistoryState getCurrentState() {
        return QUEUE.current();
    }

}
