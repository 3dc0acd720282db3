package ru.velsaria.connect;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Чёткий тактильный отклик короткого действия Android. */
@CapacitorPlugin(name = "ActionHaptics")
public class ActionHapticsPlugin extends Plugin {
    /**
     * Не проигрывает тактильный отклик во фоне: отклик выполняется только
     * для окна с фокусом.
     */
    @PluginMethod
    public void tick(PluginCall call) {
        // The web view and haptic feedback are touched only on the UI thread. The call always
        // resolves, with performed false when the view is missing, unfocused or the feedback is
        // declined.
        getActivity().runOnUiThread(() -> {
            View view = getBridge().getWebView();
            boolean performed = view != null
                && view.hasWindowFocus()
                && view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            call.resolve(new JSObject().put("performed", performed));
        });
    }
}
