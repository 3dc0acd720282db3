/*
 * Clamps gallery page sizes between 12 and 48, with 24 when none is given, and advances offsets
 * ignoring negative inputs.
 */
package ru.velsaria.connect;

final class GalleryPagePolicy {
    private GalleryPagePolicy() {}

    static int limit(Integer requested) {
        int value = requested == null ? 24 : requested;
        // For example, 100 becomes 48 and 5 becomes 12.
        return Math.max(12, Math.min(48, value));
    }

    static int nextOffset(int currentOffset, int fetchedCount) {
        return Math.max(0, currentOffset) + Math.max(0, fetchedCount);
    }
}
