/*
 * Reapplies the daily launcher icon whenever any broadcast it receives arrives.
 */
package ru.velsaria.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyLogoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DailyLauncherIcon.apply(context);
    }
}
