/*
 * Checks the gallery paging rules: a page size held within 12..48 that falls back to 24 when
 * absent, and a next offset that adds the two values with negatives counted as zero.
 */
package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryPagePolicyTest {
    @Test
    public void limitDefaultsTo24AndStaysWithin12To48() {
        assertEquals(24, GalleryPagePolicy.limit(null));
        assertEquals(12, GalleryPagePolicy.limit(5));
        assertEquals(30, GalleryPagePolicy.limit(30));
        assertEquals(48, GalleryPagePolicy.limit(100));
    }

    @Test
    public void nextOffsetCountsNegativesAsZero() {
        // Here -5 counts as 0, so 0 + 10 gives 10; on the next line the negative page adds nothing
        // to 5.
        assertEquals(10, GalleryPagePolicy.nextOffset(-5, 10));
        assertEquals(5, GalleryPagePolicy.nextOffset(5, -3));
        assertEquals(15, GalleryPagePolicy.nextOffset(5, 10));
    }
}
