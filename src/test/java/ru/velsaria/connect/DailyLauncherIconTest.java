package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DailyLauncherIconTest {
    private static final long DAY = 86_400_000L;
    private static final long MOSCOW = 10_800_000L;

    @Test
    public void dayTurnsAtMoscowMidnightAndCyclesThroughSeven() {
        assertEquals(1, DailyLauncherIcon.day(0));
        assertEquals(1, DailyLauncherIcon.day(DAY - MOSCOW - 1));
        assertEquals(2, DailyLauncherIcon.day(DAY - MOSCOW));
        assertEquals(7, DailyLauncherIcon.day(7 * DAY - MOSCOW - 1));
        assertEquals(1, DailyLauncherIcon.day(7 * DAY - MOSCOW));
        assertEquals(7, DailyLauncherIcon.day(-DAY));
    }
}
