/*
 * Works as an undo and redo list: push records a new current item and cuts off anything next could
 * reach, prev steps back and next steps forward again. None of these check bounds, so callers must
 * first ask isPrevAvailable or isNextAvailable.
 */
package com.selrolor.selrolor.util;

/**
 * A fixed number of slots used in a ring. push writes the slot after the current one; when all
 * slots are in use the oldest item is dropped. prev and next step within the items kept.
 */
public class CircularQueue<T> {
    private final Object[] mItems;
    private int mCurrentIndex = -1;
    // Items reachable by prev, counting the current one; 0 when empty.
    private int mKept = 0;
    // Items after the current one that next can reach.
    private int mNextCount = 0;

    public CircularQueue(int size) {
        this.mItems = new Object[size];
    }

    public void push(T item) {
        // Starts from -1, so the first push lands in slot 0; with a size of 3, a push from slot 2
        // wraps to slot 0, and mKept stays at 3.
        mCurrentIndex = (mCurrentIndex + 1) % mItems.length;
        mItems[mCurrentIndex] = item;
        mKept = Math.min(mKept + 1, mItems.length);
        mNextCount = 0;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) mItems[index % mItems.length];
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public T current() {
        return isEmpty() ? null : get(mCurrentIndex);
    }

    public boolean isPrevAvailable() {
        // Needs two kept items, since prev must leave one current item.
        return mKept > 1;
    }

    public T prev() {
        mCurrentIndex = (mCurrentIndex + mItems.length - 1) % mItems.length;
        mKept--;
        mNextCount++;
        return current();
    }

    public boolean isNextAvailable() {
        return mNextCount > 0;
    }

    public T next() {
        mCurrentIndex = (mCurrentIndex + 1) % mItems.length;
        mKept++;
        mNextCount--;
        return current();
    }

    public boolean isEmpty() {
        return mKept == 0;
    }

    /**
     * Only resets the counts: the slots keep their references and mCurrentIndex stays put, so the
     * next push goes to the slot after it.
     */
    public void clear() {
        mKept = 0;
        mNextCount = 0;
    }
}
