package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeOnThePageAndAnswersPluginCalls() throws Exception {
        App app = new App();
        assertEquals("https://app.example", shadowOf(app.web).getLastLoadedUrl());
        JSONObject answer = app.call("ActionHaptics", "tick", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").has("performed"));
    }
}
