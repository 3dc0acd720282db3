/*
 * Tracks keyboard height across IME animations and holds two helpers. OverlayDispatch merges inset
 * updates so only one frame is in flight at a time, and DocumentLease names the current page with
 * a random token and numbers overlay requests. The callers in EdgeToEdge must call prepare before
 * progress has any effect, and end or clearAnimations to release it.
 */
package ru.velsaria.connect;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

final class ImeInsetsPolicy {
  /**
   * An identity set compares animations by reference, so overlapping IME animations are tracked
   * separately.
   */
  private final Set<Object> animations = Collections.newSetFromMap(new IdentityHashMap<>());
  private int targetBottom;
  /**
   * The value reported to layout; it follows animation frames while targetBottom holds the settled
   * value.
   */
  private int appliedBottom;

  void prepare(Object animation) {
    animations.add(animation);
  }

  boolean animating() {
    return !animations.isEmpty();
  }

  /**
   * A hidden keyboard counts as 0. While animating, only the target is stored, so a settled inset
   * does not make the layout snap mid-animation.
   */
  int applyTarget(boolean visible, int rawBottom) {
    targetBottom = visible ? Math.max(0, rawBottom) : 0;
    if (!animating()) {
      appliedBottom = targetBottom;
    }
    return appliedBottom;
  }

  int progress(int rawBottom) {
    if (animating()) {
      appliedBottom = Math.max(0, rawBottom);
    }
    return appliedBottom;
  }

  /**
   * If other animations remain, the applied value stays; otherwise it becomes the new target.
   */
  int end(Object animation, boolean visible, int fallbackBottom) {
    animations.remove(animation);
    return applyTarget(visible, fallbackBottom);
  }

  void clearAnimations() {
    animations.clear();
    appliedBottom = targetBottom;
  }

  static final class OverlayDispatch {
    static final class Frame {
      final int top;
      final int navigation;
      final int ime;
      final boolean overlay;
      final long document;

      Frame(int top, int navigation, int ime, boolean overlay, long document) {
        this.top = top;
        this.navigation = navigation;
        this.ime = ime;
        this.overlay = overlay;
        this.document = document;
      }
    }

    private long document;
    /**
     * Starting at -1 makes the first request always differ, since requests clamp to 0 or more.
     */
    private int top = -1;
    private int navigation = -1;
    private int ime = -1;
    private boolean overlay;
    private boolean pending;
    private Frame inFlight;

    /**
     * Values are always overwritten, so the frame that is sent carries the latest values even when
     * several requests merge.
     */
    void request(int top, int navigation, int ime, boolean overlay, boolean force) {
      top = Math.max(0, top);
      navigation = Math.max(0, navigation);
      ime = Math.max(0, ime);
      if (force
          || this.top != top
          || this.navigation != navigation
          || this.ime != ime
          || this.overlay != overlay) {
        pending = true;
      }
      this.top = top;
      this.navigation = navigation;
      this.ime = ime;
      this.overlay = overlay;
    }

    Frame take() {
      if (!pending || inFlight != null) {
        return null;
      }
      pending = false;
      inFlight = new Frame(top, navigation, ime, overlay, document);
      return inFlight;
    }

    boolean complete(Frame frame) {
      // A frame from before an invalidate no longer matches, so it cannot clear a newer in-flight
      // frame.
      if (frame == null || inFlight != frame || frame.document != document) {
        return false;
      }
      inFlight = null;
      return true;
    }

    /**
     * Drops the in-flight frame and forces a resend for the new document.
     */
    void invalidateDocument() {
      document += 1;
      inFlight = null;
      pending = true;
    }

    boolean inFlight() {
      return inFlight != null;
    }

    boolean pending() {
      return pending;
    }
  }

  static final class DocumentLease {
    private static final class State {
      final String token;
      final boolean overlay;

      State(String token, boolean overlay) {
        this.token = token;
        this.overlay = overlay;
      }
    }

    /**
     * Bumped by both nextDocument and request, so only the newest request is current.
     */
    private long requestGeneration;
    /**
     * Replaced whole, so descriptor reads a token and overlay pair that belong together.
     */
    private volatile State state = new State(UUID.randomUUID().toString(), false);

    String token() {
      return state.token;
    }

    String descriptor() {
      State current = state;
      return current.token + ":" + (current.overlay ? "overlay" : "resize");
    }

    void nextDocument() {
      state = new State(UUID.randomUUID().toString(), false);
      requestGeneration += 1;
    }

    void setOverlay(boolean overlay) {
      State current = state;
      state = new State(current.token, overlay);
    }

    long request(String expectedToken) {
      if (expectedToken == null || expectedToken.isEmpty() || !state.token.equals(expectedToken)) {
        return -1;
      }
      requestGeneration += 1;
      return requestGeneration;
    }

    boolean current(long generation, String expectedToken) {
      // The generation must still be the latest, and the token must be unchanged since the
      // request.
      return generation >= 0
          && generation == requestGeneration
          && state.token.equals(expectedToken);
    }
  }
}
