/*
 * Robolectric tests of UiHelper's preference storage. Settings and lists are kept per event, under
 * the key name suffixed with the eventNumber held in the "profile" preferences. localize picks the
 * Spanish, English or Portuguese argument by the language that saveLanguage copies from the
 * "common" preferences.
 */
package com.mivedor.quinceanera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UiHelper ui = new UiHelper();

    /**
     * Writes the event number that UiHelper appends to each key, so changing it changes which
     * stored values are read.
     */
    private void enter(String eventNumber) {
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("eventNumber", eventNumber).apply();
    }

    @Test
    public void settingsBelongToTheStoredEvent() {
        enter("12");
        ui.saveString("eventTitle", "Gala", context);
        ui.saveInt("coins", 5, context);
        enter("13");
        // Under another event the keys are unset, so a string reads as "" and an int as 0.
        assertEquals("", ui.getStringSetting("eventTitle", context));
        assertEquals(0, ui.getIntSetting("coins", context));
        enter("12");
        assertEquals("Gala", ui.getStringSetting("eventTitle", context));
        assertEquals(5, ui.getIntSetting("coins", context));
        SharedPreferences profile = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The raw key is the name followed by the event number: "eventTitle" under event 12
        // becomes "eventTitle12".
        assertEquals("Gala", profile.getString("eventTitle12", ""));
    }

    @Test
    public void listsAreKeptPerEventAndReadBack() {
        enter("12");
        // The duplicate "a" is stored once, so three entries read back as two.
        ui.saveStringSet("likes", Arrays.asList("a", "b", "a"), context);
        assertEquals(2, ui.getStringList("likes", context).size());
        enter("13");
        assertEquals(0, ui.getStringList("likes", context).size());
    }

    @Test
    public void localizeFollowsTheSavedLanguageAndFallsBackToEnglish() {
        SharedPreferences common = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        // With no language saved, localize returns its English (second) argument.
        assertEquals("Hello", ui.localize("Hola", "Hello", "Olá", context));
        common.edit().putString("selectedLanguage", "es").apply();
        ui.saveLanguage(context);
        assertEquals("Hola", ui.localize("Hola", "Hello", "Olá", context));
        common.edit().putString("selectedLanguage", "pt").apply();
        ui.saveLanguage(context);
        assertEquals("Olá", ui.localize("Hola", "Hello", "Olá", context));
        common.edit().putString("selectedLanguage", "fr").apply();
        ui.saveLanguage(context);
        // An unsupported code such as "fr" falls back to English.
        assertEquals("Hello", ui.localize("Hola", "Hello", "Olá", context));
    }
}
