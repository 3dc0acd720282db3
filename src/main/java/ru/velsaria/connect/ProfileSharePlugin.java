/*
 * Capacitor plugin whose sharePhotos runs ProfilePhotoShare.prepare on a single worker thread and
 * opens the resulting share chooser on the UI thread. The sharing flag allows one share at a time
 * and is cleared on each completion path. The guard aborts when the plugin is destroyed or the
 * worker is interrupted, and at most every half second it compares the token with the session
 * stored in the WebView's localStorage. The session is compared once more just before the chooser
 * is started.
 */
package ru.velsaria.connect;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

@CapacitorPlugin(name = "ProfileShare")
public class ProfileSharePlugin extends Plugin {
    private final AtomicBoolean sharing = new AtomicBoolean();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on destroy and read on the worker and UI threads.
     */
    private volatile boolean destroyed;

    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        // Interrupts a running preparation; the guard sees the interrupt flag and throws.
        worker.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void sharePhotos(PluginCall call) {
        String token = call.getString("token", "");
        JSONArray files = call.getArray("files");
        // The token has already been read, so it is no longer kept in the call's data.
        call.getData().remove("token");
        // Only the caller that flips the flag from false to true proceeds; every later exit path
        // must set it back to false.
        if (destroyed || !sharing.compareAndSet(false, true)) {
            call.reject("Подготовка фотографий уже выполняется");
            return;
        }
        worker.execute(() -> {
            try {
                // Array holder so the guard lambda can update the time of its last successful
                // account check.
                long[] lastAccountCheck = {0};
                ProfilePhotoShare.Check guard = () -> {
                    if (destroyed || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Отправка отменена");
                    }
                    // 500,000,000 ns is 0.5 s; checks closer together than this are skipped.
                    if (System.nanoTime() - lastAccountCheck[0] < 500_000_000L) {
                        return;
                    }
                    CountDownLatch done = new CountDownLatch(1);
                    AtomicBoolean same = new AtomicBoolean();
                    // evaluateJavascript must run on the UI thread, so the worker blocks on the
                    // latch until the callback reports.
                    getActivity().runOnUiThread(() -> {
                        if (destroyed) {
                            done.countDown();
                            return;
                        }
                        bridge.getWebView().evaluateJavascript(
                                "(()=>{try{return localStorage.getItem('orbit_session')" +
                                        "||''}catch{return ''}})()",
                                raw -> {
                                    try {
                                        // The result arrives as a JSON literal such as "\"abc\"";
                                        // wrapping it in brackets and parsing gives the plain
                                        // string for comparison.
                                        same.set(token.equals(
                                                new JSONArray("[" + raw + "]").getString(0)));
                                    } catch (Exception error) {
                                        same.set(false);
                                    } finally {
                                        done.countDown();
                                    }
                                });
                    });
                    // A timeout, a mismatch or a destroyed plugin throws out of prepare, which
                    // then deletes the downloaded files.
                    if (!done.await(5, TimeUnit.SECONDS) || !same.get() || destroyed) {
                        throw new IOException("Аккаунт изменился. Отправка отменена");
                    }
                    // Updated only after a successful match, so a failed check never delays the
                    // next one.
                    lastAccountCheck[0] = System.nanoTime();
                };
                ProfilePhotoShare.Prepared prepared = ProfilePhotoShare.prepare(
                        getContext(), files, token, guard);
                // From here the UI callbacks own the prepared files and either share them or
                // discard them.
                getActivity().runOnUiThread(() -> {
                    try {
                        if (destroyed) throw new IOException("Отправка отменена");
                        bridge.getWebView().evaluateJavascript(
                                "(()=>{try{return localStorage.getItem('orbit_session')" +
                                        "||''}catch{return ''}})()",
                                raw -> {
                                    try {
                                        if (destroyed || !token.equals(
                                                new JSONArray("[" + raw + "]").getString(0))) {
                                            throw new IOException("Аккаунт изменился");
                                        }
                                        getActivity().startActivity(
                                                prepared.intent(getContext()));
                                        call.resolve(new JSObject().put("opened", true));
                                    } catch (Exception error) {
                                        prepared.discard();
                                        call.reject(
                                                "Не удалось открыть меню отправки фотографий");
                                    } finally {
                                        // Cleared after the call is resolved or rejected.
                                        sharing.set(false);
                                    }
                                });
                    } catch (Exception error) {
                        prepared.discard();
                        sharing.set(false);
                        call.reject("Отправка отменена");
                    }
                });
            } catch (Exception error) {
                // prepare's exceptions carry user-facing messages, which are passed to the
                // rejection as they are.
                sharing.set(false);
                String message = error.getMessage();
                call.reject(message == null
                        ? "Не удалось подготовить фотографии"
                        : message);
            }
        });
    }
}
