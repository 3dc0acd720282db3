/*
 * Picks one of seven launcher entries from the current time and enables only that one. day turns a
 * time into a number from 1 to 7, counted on calendar days shifted by a fixed three hours, and
 * apply maps each number to a component name and switches every entry on or off.
 */
package ru.velsaria.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class DailyLauncherIcon {
    static final int COUNT = 7;
    private static final long DAY_MS = 86_400_000L;
    private static final long MOSCOW_OFFSET_MS = 3 * 60 * 60 * 1000L;

    private DailyLauncherIcon() {}

    /**
     * The fixed offset is added before dividing, so the day turns over three hours before UTC
     * midnight. For exactly 8 days of millis, 8 % 7 gives 1 and the result is 2. floorDiv and
     * floorMod keep negative times in the range 1 to 7.
     */
    static int day(long epochMillis) {
        long moscowDay = Math.floorDiv(epochMillis + MOSCOW_OFFSET_MS, DAY_MS);
        return Math.floorMod((int) (moscowDay % COUNT), COUNT) + 1;
    }

    static void apply(Context context) {
        int selected = day(System.currentTimeMillis());
        PackageManager manager = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<PackageManager.ComponentEnabledSetting> settings = new ArrayList<>();
            for (int day = 1; day <= COUNT; day += 1) {
                settings.add(new PackageManager.ComponentEnabledSetting(
                    component(context, day),
                    day == selected
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                ));
            }
            // API 33 and newer sets all seven states in one batch call.
            manager.setComponentEnabledSettings(settings);
            return;
        }
        // Older versions enable the selected entry before disabling the rest, so there is no
        // moment when every entry is disabled.
        manager.setComponentEnabledSetting(
            component(context, selected),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        );
        for (int day = 1; day <= COUNT; day += 1) {
            if (day != selected) {
                manager.setComponentEnabledSetting(
                    component(context, day),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                );
            }
        }
    }

    private static ComponentName component(Context context, int day) {
        return new ComponentName(
            context.getPackageName(),
            MainActivity.class.getPackage().getName() + ".LauncherDay" + day
        );
    }
}
