/*
 * Draws a Capacitor WebView edge to edge under transparent system bars and passes the bar and
 * keyboard insets to the page as CSS variables on the root element. Inset and IME animation
 * callbacks on the WebView's parent run the keyboard height through ImeInsetsPolicy, pad the
 * parent, and queue a frame in OverlayDispatch, which sends at most one script at a time. A
 * DocumentLease token stamped on the root element ties every script and bridge call to one loaded
 * document, so results from an older page are dropped. Through the LiberaSystemAppearance bridge
 * the page can ask for overlay mode, where the parent keeps no keyboard padding and the page
 * places itself using the IME height.
 */
package ru.velsaria.connect;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.List;

final class EdgeToEdge {
    private final BridgeActivity activity;
    private final WebView web;
    private final View parent;
    /**
     * Only the adjust bits of the soft input mode at construction; they are put back when overlay
     * ends or the view detaches.
     */
    private final int originalSoftInputAdjustment;
    private final ImeInsetsPolicy imePolicy = new ImeInsetsPolicy();
    private final ImeInsetsPolicy.OverlayDispatch insetDispatch = new ImeInsetsPolicy.OverlayDispatch();
    private final ImeInsetsPolicy.DocumentLease documentLease = new ImeInsetsPolicy.DocumentLease();
    /**
     * Fallback for when getRootWindowInsets returns null.
     */
    private WindowInsetsCompat lastInsets;
    private boolean imeOverlayEnabled;
    /**
     * Keyboard height in pixels last passed to applyLayout, which may be a mid-animation value.
     */
    private int currentImeBottom;
    private int top;
    /**
     * Navigation inset sent to the page; it is zero while the keyboard is up.
     */
    private int bottom;
    /**
     * Starts at 0, so the first paintHost with an opaque color always paints.
     */
    private int surfaceColor;

    EdgeToEdge(BridgeActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        originalSoftInputAdjustment = activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setStatusBarContrastEnforced(false);
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }
        web.addJavascriptInterface(this, "LiberaSystemAppearance");
        // Read after the WebView is placed in its parent; the cast requires that parent to be a
        // View.
        parent = (View) web.getParent();
        // The initial color follows the system night mode until the page reports its own surface.
        paintHost(
            (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? 0xFF100D0C
                : 0xFFF8F7F2
        );
        // CONTINUE_ON_SUBTREE also dispatches the animation to the parent's children, including
        // the WebView.
        ViewCompat.setWindowInsetsAnimationCallback(parent, new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override
            public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
                // Only IME animations are tracked, so a system bar animation cannot hold the
                // keyboard height still.
                if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
                    imePolicy.prepare(animation);
                }
            }

            @NonNull
            @Override
            public WindowInsetsCompat onProgress(
                @NonNull WindowInsetsCompat insets,
                @NonNull List<WindowInsetsAnimationCompat> runningAnimations
            ) {
                // While the keyboard animates, padding and page insets follow it frame by frame.
                if (imePolicy.animating()) {
                    applyLayout(insets, imePolicy.progress(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom));
                }
                return remainingForWebView(insets);
            }

            @Override
            public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
                if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) {
                    return;
                }
                // The insets seen during onProgress are intermediate, so the settled height comes
                // from the current root insets, or from the last applied ones.
                WindowInsetsCompat latest = ViewCompat.getRootWindowInsets(parent);
                if (latest == null) {
                    latest = lastInsets;
                }
                if (latest != null) {
                    int finalBottom = imePolicy.end(
                        animation,
                        latest.isVisible(WindowInsetsCompat.Type.ime()),
                        latest.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    );
                    applyLayout(latest, finalBottom);
                } else {
                    // With no insets known, tracking is dropped and the applied height falls back
                    // to the last target.
                    imePolicy.clearAnimations();
                }
            }
        });
        parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Posted so the bootstrap script runs later on the UI thread rather than inside
                // the attach callback.
                web.post(() -> bootstrapDocumentInsets());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // A new token makes callbacks from the old document fail their checks. The forced
                // frame with zero IME height stays pending, because flushInsets skips while
                // detached.
                documentLease.nextDocument();
                imeOverlayEnabled = false;
                restoreWindowAdjustment();
                imePolicy.clearAnimations();
                lastInsets = null;
                currentImeBottom = 0;
                insetDispatch.invalidateDocument();
                insetDispatch.request(top, bottom, 0, false, true);
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(parent, (view, insets) -> {
            lastInsets = insets;
            // While an animation runs, applyTarget returns the animated value, so this listener
            // does not jump ahead of it.
            int bottom = imePolicy.applyTarget(
                insets.isVisible(WindowInsetsCompat.Type.ime()),
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            );
            applyLayout(insets, bottom);
            return remainingForWebView(insets);
        });
        ViewCompat.requestApplyInsets(parent);
    }

    /**
     * Zeroes bars, cutout and IME so the WebView does not apply them again; the page gets them
     * through the CSS variables instead.
     */
    private static WindowInsetsCompat remainingForWebView(WindowInsetsCompat source) {
        return new WindowInsetsCompat.Builder(source)
            .setInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime(),
                Insets.NONE
            )
            .build();
    }

    private void applyLayout(WindowInsetsCompat insets, int imeBottom) {
        Insets bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        // In overlay mode the parent keeps no bottom padding, and the page gets the IME height
        // instead.
        int parentBottom = imeOverlayEnabled ? 0 : imeBottom;
        // Padding is set only when it changes, which avoids a relayout on every inset pass.
        if (parent.getPaddingLeft() != bars.left
            || parent.getPaddingTop() != 0
            || parent.getPaddingRight() != bars.right
            || parent.getPaddingBottom() != parentBottom
        ) {
            // Top padding stays 0 because the page draws under the status bar and uses the top
            // variable.
            parent.setPadding(bars.left, 0, bars.right, parentBottom);
        }
        currentImeBottom = imeBottom;
        top = bars.top;
        // The keyboard covers the navigation bar, so for example bars.bottom 48 with an 800 px
        // keyboard sends navigation 0.
        bottom = imeBottom > 0 ? 0 : bars.bottom;
        injectInsets(false);
    }

    private void injectInsets(boolean critical) {
        insetDispatch.request(
            top,
            bottom,
            imeOverlayEnabled ? currentImeBottom : 0,
            imeOverlayEnabled,
            critical
        );
        flushInsets();
    }

    private void flushInsets() {
        if (!web.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // take returns null when nothing is pending or a frame is still in flight; the completion
        // callback flushes again.
        ImeInsetsPolicy.OverlayDispatch.Frame frame = insetDispatch.take();
        if (frame == null) {
            return;
        }
        // Pixels become CSS px: top and navigation are truncated, while the IME value keeps its
        // fraction. With density 2.625, a top of 63 gives 24px and an IME of 840 gives 320.0px.
        float density = activity.getResources().getDisplayMetrics().density;
        String document = documentLease.token();
        String layout = frame.overlay ? "overlay" : "resize";
        // The script acts only if the root's epoch matches this token and the bridge's current
        // descriptor matches token and layout, so a script that lands in a reloaded page does
        // nothing. Overlay also requires the chat controller.
        String script = "(()=>{const h=document.documentElement;"
            + "if(!h||h.dataset.liberaImeEpoch!=='" + document + "'"
            + "||LiberaSystemAppearance.getImeOverlayState()!=='" + document + ":" + layout + "'"
            + (frame.overlay ? "||h.dataset.liberaImeController!=='chat'" : "") + ")return;"
            + "h.dataset.liberaEdge='1';"
            + "h.dataset.liberaImeLayout='" + layout + "';"
            + "h.style.setProperty('--libera-native-top','" + ((int) (frame.top / density)) + "px');"
            + "h.style.setProperty('--libera-native-bottom','" + ((int) (frame.navigation / density)) + "px');"
            + "h.style.setProperty('--libera-native-ime-bottom','" + Float.toString(frame.ime / density) + "px')})()";
        try {
            web.evaluateJavascript(script, result -> {
                // complete rejects frames from an invalidated document; on success the next queued
                // frame, if any, is sent.
                if (insetDispatch.complete(frame)) {
                    flushInsets();
                }
            });
        } catch (RuntimeException ex) {
            // Invalidating leaves a forced frame pending for the next flush.
            insetDispatch.invalidateDocument();
        }
    }

    void pageStarted() {
        // A new token first, so scripts and callbacks for the previous page stop matching.
        documentLease.nextDocument();
        setImeOverlayMode(false);
        insetDispatch.invalidateDocument();
        injectInsets(true);
    }

    private void bootstrapDocumentInsets() {
        if (!web.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Makes a fresh frame pending, because the page may have lost the earlier values.
        insetDispatch.invalidateDocument();
        String document = documentLease.token();
        // The epoch is stamped only when it differs, which resets layout to resize and the IME
        // variable to 0 for a new document without undoing the state of the current one.
        String script = "(()=>{const h=document.documentElement;if(!h)return;"
            + "const epoch=LiberaSystemAppearance.getImeDocumentToken();"
            + "if(h.dataset.liberaImeEpoch!==epoch){"
            + "h.dataset.liberaImeEpoch=epoch;"
            + "h.dataset.liberaImeLayout='resize';"
            + "h.style.setProperty('--libera-native-ime-bottom','0px')}"
            + "h.dataset.liberaImeSupported=LiberaSystemAppearance.getImeOverlaySupported()?'1':'0';"
            + "h.dataset.liberaEdge='1'})()";
        web.evaluateJavascript(script, result -> {
            // A forced frame is sent only if no new document started while the script ran.
            if (document.equals(documentLease.token())) {
                injectInsets(true);
            }
        });
        // Requests an inset pass so applyLayout recomputes for the new document.
        ViewCompat.requestApplyInsets(parent);
    }

    /**
     * Bootstraps insets, then installs an observer that reports the page theme.
     */
    void pageLoaded() {
        bootstrapDocumentInsets();
        // The observer replaces any earlier one. It takes dark from a fixed list of theme names or
        // from the color-scheme media query, and takes the surface from --surface when that is
        // six-digit hex, with fallback colors otherwise. It calls the bridge only when the pair
        // changes, and runs again after 500 ms.
        String script = "(()=>{if(window.liberaAppearanceObserver)window.liberaAppearanceObserver.disconnect();"
            + "let previous='';"
            + "const update=()=>{"
            + "const root=document.querySelector('.orbit-v4,[data-interface]');"
            + "const theme=root?.getAttribute('data-interface');"
            + "const style=root?getComputedStyle(root):null;"
            + "const dark=theme?['libera-noir-gold','libera-ruby-night','libera-neo'].includes(theme):"
            + "matchMedia('(prefers-color-scheme:dark)').matches;"
            + "const raw=style?.getPropertyValue('--surface').trim();"
            + "const surface=/^#[0-9a-f]{6}$/i.test(raw||'')?raw:(dark?'#100d0c':'#f8f7f2');"
            + "const signature=dark+surface;"
            + "if(signature===previous)return;"
            + "previous=signature;"
            + "LiberaSystemAppearance.setDark(dark);LiberaSystemAppearance.setSurface(surface)};"
            + "window.liberaAppearanceObserver=new MutationObserver(update);"
            + "window.liberaAppearanceObserver.observe(document.documentElement,{"
            + "subtree:true,childList:true,attributes:true,attributeFilter:['data-interface']});"
            + "update();setTimeout(update,500)})()";
        web.evaluateJavascript(script, null);
    }

    private void restoreWindowAdjustment() {
        // Only the adjust bits change; the rest of the soft input mode is kept.
        int mode = activity.getWindow().getAttributes().softInputMode;
        activity.getWindow().setSoftInputMode(
            (mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | originalSoftInputAdjustment
        );
    }

    private void setImeOverlayMode(boolean enabled) {
        // Overlay needs API 30 or newer; on older versions the request always means resize.
        boolean overlay = enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        if (imeOverlayEnabled != overlay) {
            imeOverlayEnabled = overlay;
            if (overlay) {
                int mode = activity.getWindow().getAttributes().softInputMode;
                // ADJUST_NOTHING stops the window from resizing or panning, so the page handles
                // the keyboard itself.
                activity.getWindow().setSoftInputMode(
                    (mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                );
            } else {
                restoreWindowAdjustment();
            }
        }
        // The descriptor and a relayout are refreshed even when the mode is unchanged, so the next
        // frame passes the page's descriptor check.
        documentLease.setOverlay(imeOverlayEnabled);
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parent);
        if (insets == null) {
            insets = lastInsets;
        }
        if (insets != null) {
            applyLayout(insets, currentImeBottom);
        } else {
            injectInsets(true);
        }
        ViewCompat.requestApplyInsets(parent);
    }

    /**
     * Bridge methods run on a background thread; DocumentLease's volatile state lets them read the
     * current token.
     */
    @JavascriptInterface
    public String getImeDocumentToken() {
        return documentLease.token();
    }

    @JavascriptInterface
    public boolean getImeOverlaySupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    @JavascriptInterface
    public String getImeOverlayState() {
        return documentLease.descriptor();
    }

    @JavascriptInterface
    public void setImeOverlayEnabled(boolean enabled, String document) {
        // The lease and window changes run on the UI thread.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // A stale or empty token returns -1. Otherwise the generation is bumped, so only the
            // newest request's result is applied.
            long generation = documentLease.request(document);
            if (generation < 0) {
                return;
            }
            if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !web.isAttachedToWindow()) {
                setImeOverlayMode(false);
                return;
            }
            // The page confirms overlay itself. It checks a matching epoch and token, the chat
            // controller, a visible document, a usable composer textarea, the expected origin,
            // zoom within 2%, focus inside the composer or its emoji search, and that the composer
            // is on top at its center.
            String script = "(()=>{const h=document.documentElement,c=document.querySelector('.orbit-chat.mobile-open'),"
                + "f=c?.querySelector('footer.composer-integrated'),t=f?.querySelector('textarea'),"
                + "a=document.activeElement,s=c?.querySelector('.composer-emoji-panel .emoji-search-field input');"
                + "if(h.dataset.liberaImeEpoch!=='" + document + "'"
                + "||LiberaSystemAppearance.getImeDocumentToken()!=='" + document + "'"
                + "||h.dataset.liberaImeController!=='chat'||document.visibilityState!=='visible'||!t||t.disabled||t.readOnly)return false;"
                + "if(location.origin!=='https://app.example')return false;"
                + "if(Math.abs((visualViewport?.scale??1)-1)>=.02)return false;"
                + "const editable=a?.matches?.('textarea,input:not([type=checkbox]):not([type=radio]),[contenteditable=true]');"
                + "if(editable&&!f.contains(a)&&a!==s)return false;"
                + "const e=a===s?s:f,r=e.getBoundingClientRect(),cs=getComputedStyle(e);"
                + "if(r.width<=0||r.height<=0||cs.display==='none'||cs.visibility==='hidden')return false;"
                + "const hit=document.elementFromPoint(Math.min(innerWidth-2,Math.max(1,r.x+r.width/2)),Math.min(innerHeight-2,Math.max(1,r.y+r.height/2)));"
                + "return !!hit&&(e===hit||e.contains(hit))})()";
            web.evaluateJavascript(script, result -> {
                if (documentLease.current(generation, document)
                    && !activity.isFinishing()
                    && !activity.isDestroyed()) {
                    // evaluateJavascript returns JSON, so only a boolean true result enables
                    // overlay; anything else turns it off.
                    setImeOverlayMode("true".equals(result));
                }
            });
        });
    }

    private void paintHost(int color) {
        // An unchanged color is skipped, which avoids repainting four surfaces on every observer
        // report.
        if (surfaceColor == color) {
            return;
        }
        surfaceColor = color;
        // Window, decor, parent and WebView all get the same color, so that color shows behind the
        // transparent bars and around resizing content.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        activity.getWindow().getDecorView().setBackgroundColor(color);
        parent.setBackgroundColor(color);
        web.setBackgroundColor(color);
    }

    @JavascriptInterface
    public void setSurface(String rawColor) {
        // Parsing happens on the bridge thread; a null result ignores the call.
        Integer color = OpaqueSurfaceColor.parse(rawColor);
        if (color == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                paintHost(color);
            }
        });
    }

    @JavascriptInterface
    public void setDark(boolean dark) {
        activity.runOnUiThread(() -> {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(),
                activity.getWindow().getDecorView()
            );
            // A dark surface turns off the light-bar appearance, so the bar icons draw light.
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!dark);
        });
    }
}
