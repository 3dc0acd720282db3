/*
 * Pins down three pieces of the keyboard-inset handling: the applied bottom inset while animations
 * run, overlay frames sent one at a time and tied to a document, and a lease that refuses old
 * tokens and generations. Each test drives one object through an ordered sequence, and later
 * assertions rely on state left by earlier calls.
 */
package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImeInsetsPolicyTest {
    @Test
    public void appliedBottomFollowsProgressUntilTheLastAnimationEnds() {
        ImeInsetsPolicy policy = new ImeInsetsPolicy();
        assertEquals(300, policy.applyTarget(true, 300));
        // A hidden keyboard applies 0 whatever height is given, and on the next line a negative
        // height is held at 0.
        assertEquals(0, policy.applyTarget(false, 300));
        assertEquals(0, policy.applyTarget(true, -5));
        Object first = new Object();
        Object second = new Object();
        policy.prepare(first);
        policy.prepare(second);
        // With two animations prepared, the target 500 is only stored, and the applied value stays
        // at the earlier 0.
        assertEquals(0, policy.applyTarget(true, 500));
        assertEquals(120, policy.progress(120));
        // Ending the first of two animations keeps the progress value 120; ending the last one
        // switches to the stored 500, after which progress(40) no longer moves it.
        assertEquals(120, policy.end(first, true, 500));
        assertEquals(500, policy.end(second, true, 500));
        assertEquals(500, policy.progress(40));
        policy.prepare(first);
        policy.applyTarget(true, 200);
        // clearAnimations drops the prepared animation without an end call, so the target 200
        // becomes the applied value.
        policy.clearAnimations();
        assertFalse(policy.animating());
        assertEquals(200, policy.progress(40));
    }

    @Test
    public void overlayDispatchKeepsOneFrameInFlightAndDropsOldDocuments() {
        ImeInsetsPolicy.OverlayDispatch dispatch = new ImeInsetsPolicy.OverlayDispatch();
        // The negative navigation inset comes back as 0 in the frame.
        dispatch.request(10, -4, 0, false, false);
        ImeInsetsPolicy.OverlayDispatch.Frame first = dispatch.take();
        assertEquals(0, first.navigation);
        dispatch.request(30, 0, 0, false, false);
        // While the first frame is in flight, take holds back the new request.
        assertNull(dispatch.take());
        assertTrue(dispatch.complete(first));
        assertFalse(dispatch.complete(first));
        ImeInsetsPolicy.OverlayDispatch.Frame second = dispatch.take();
        assertEquals(30, second.top);
        assertTrue(dispatch.complete(second));
        dispatch.request(30, 0, 0, false, false);
        // Repeating the values last sent yields no frame; the final true argument forces one
        // anyway.
        assertNull(dispatch.take());
        dispatch.request(30, 0, 0, false, true);
        ImeInsetsPolicy.OverlayDispatch.Frame forced = dispatch.take();
        assertNotNull(forced);
        // invalidateDocument abandons the in-flight frame and marks it pending again, so take
        // resends it under a new document, and completing the old frame is refused.
        dispatch.invalidateDocument();
        assertFalse(dispatch.inFlight());
        assertTrue(dispatch.pending());
        ImeInsetsPolicy.OverlayDispatch.Frame resent = dispatch.take();
        assertFalse(dispatch.complete(forced));
        assertNotEquals(forced.document, resent.document);
        assertTrue(dispatch.complete(resent));
    }

    @Test
    public void documentLeaseRefusesStaleTokensAndGenerations() {
        ImeInsetsPolicy.DocumentLease lease = new ImeInsetsPolicy.DocumentLease();
        String token = lease.token();
        // Null, empty or foreign tokens get -1, and only the newest generation for the own token
        // counts as current.
        assertEquals(-1, lease.request(null));
        assertEquals(-1, lease.request(""));
        assertEquals(-1, lease.request("other"));
        long first = lease.request(token);
        long second = lease.request(token);
        assertTrue(second > first && first >= 0);
        assertFalse(lease.current(first, token));
        assertTrue(lease.current(second, token));
        lease.setOverlay(true);
        assertEquals(token + ":overlay", lease.descriptor());
        // After nextDocument the old generation is stale, the old token is refused, and the
        // descriptor has the new token and the resize suffix again.
        lease.nextDocument();
        assertFalse(lease.current(second, token));
        assertEquals(-1, lease.request(token));
        assertEquals(lease.token() + ":resize", lease.descriptor());
    }
}
