/*
 * Drives PartnerSetupActivity the way a user would, by finding views through the start of their
 * visible text, clicking them and then running the main looper so the screen updates before
 * anything is asserted. Each test gets a freshly launched activity in the screen field, so the
 * helpers always read the current window. The key tests also read the vault's preference file
 * directly, which shows whether any plaintext was written and that a failed or cancelled action
 * left it untouched.
 */
package com.selralor.autoearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Each job of the screen, started as the launcher starts it, from the manifest's launch intent. */
@RunWith(RobolectricTestRunner.class)
public class PartnerSetupActivityTest {
    /**
     * Replaced before every test; each helper reads the views of this activity's current window.
     */
    private Activity screen;

    /**
     * PhoneLauncher.launch also registers the key-store provider each time; Security.addProvider
     * leaves an already installed provider with the same name as it is.
     */
    @Before public void start() throws Exception {
        screen = PhoneLauncher.launch();
    }

    /**
     * Returns the first match in depth-first order, so a prefix shared by two views picks the
     * earlier one; a missing label fails the test instead of returning null.
     */
    private TextView view(String start) {
        for (TextView text : PhoneLauncher.texts(screen.getWindow().getDecorView())) {
            if (text.getText().toString().startsWith(start)) return text;
        }
        throw new AssertionError("Not on screen: " + start);
    }

    /**
     * A newline follows every text, so an assertion ending in "\n" proves that the status line
     * ends exactly there and has nothing more appended to it.
     */
    private String screenText() {
        StringBuilder all = new StringBuilder();
        for (TextView text : PhoneLauncher.texts(screen.getWindow().getDecorView())) all.append(text.getText()).append('\n');
        return all.toString();
    }

    private void tap(String start) {
        view(start).performClick();
        // Runs the work that the click posted to the main thread, so the assertions below see the
        // updated screen and any dialog that was opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(String title) {
        // Only the most recently shown dialog is returned; checking its title stops an earlier
        // dialog from passing for the expected one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the key field is the only EditText, so the first one found is used.
     */
    private EditText keyInput() {
        for (TextView text : PhoneLauncher.texts(screen.getWindow().getDecorView())) {
            if (text instanceof EditText) return (EditText) text;
        }
        throw new AssertionError("No key field");
    }

    private String storedPreferences() {
        // Same file name as LocalKeyVault uses; an empty file prints as "{}".
        return screen.getSharedPreferences("local_key_vault", Context.MODE_PRIVATE).getAll().toString();
    }

    @Test public void startFillsStatusAndKeepsStartLocked() {
        assertEquals(PartnerSetupActivity.class, screen.getClass());
        assertNull(screen.getActionBar());
        String all = screenText();
        assertTrue(all.contains("● SDK: v1.3.2 е вграден, но НЕ е инициализиран и НЕ работи\n"));
        assertTrue(all.contains("● API ключ: още няма записан\n"));
        assertTrue(all.contains("● Wi-Fi: "));
        assertTrue(all.contains("● Батерия: "));
        // (?s) lets the dots cross newlines, so this checks that some whole line reads "Проверено:
        // " followed by a two-digit day and month, a four-digit year and hh:mm.
        assertTrue(all.matches("(?s).*\nПроверено: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\n.*"));
        assertFalse(view("▶   START").isEnabled());
    }

    @Test public void deviceCheckReadsWifiVpnAndBattery() {
        ConnectivityManager manager = screen.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Battery stays unknown here because no battery broadcast has been sent yet.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
        tap("⟳   Провери устройството");
        assertTrue(screenText().contains("● Wi-Fi: свързан и проверен\n● Батерия: неизвестна\n"));

        // Adding VPN to the same Wi-Fi capabilities turns the Wi-Fi line into the failure line, so
        // Wi-Fi under a VPN does not count.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
        // Level 45 on scale 50 gives 45 * 100 / 50 = 90%, so the percentage must come from level
        // over scale, not from the level alone.
        screen.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        tap("⟳   Провери устройството");
        assertTrue(screenText().contains("● Wi-Fi: липсва, VPN или няма проверен интернет\n● Батерия: 90%\n"));
    }

    @Test public void portalFollowsAcknowledgeAndOpensBrowsableLink() {
        TextView portal = view("Отвори партньорския портал");
        assertFalse(portal.isEnabled());
        // The portal stays disabled until the acknowledgement is tapped; tapping it a second time
        // (below) disables the portal again.
        tap("Разбирам, че отварянето на портала");
        assertTrue(portal.isEnabled());
        tap("Отвори партньорския портал");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://farmer.proxies.sx/", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Makes startActivity throw when no activity resolves the intent, which sends the screen
        // down its no-browser path.
        shadowOf(screen.getApplication()).checkActivities(true);
        tap("Отвори партньорския портал");
        assertTrue(shadowOf(dialog("Няма браузър")).getMessage().toString().endsWith("Адрес: https://farmer.proxies.sx/"));

        tap("Разбирам, че отварянето на портала");
        assertFalse(portal.isEnabled());
    }

    @Test public void termsOpenPublicConditions() {
        tap("Прочети публичните условия");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.proxies.sx/earn", opened.getDataString());
    }

    @Test public void backFinishes() {
        tap("‹   Eclipse AutoEarn");
        assertTrue(screen.isFinishing());
    }

    @Test public void saveKeepsOnlyTheEncryptedKey() {
        keyInput().setText("psx_demo123");
        tap("Запази ключа локално");
        dialog("Записан локално");
        // After a successful save the field is emptied, so the typed key does not stay on screen.
        assertEquals("", keyInput().getText().toString());
        String all = screenText();
        assertTrue(all.contains("● Ключът е запазен локално (шифрован).\n"));
        assertTrue(all.contains("● API ключ: записан и шифрован само на телефона\n"));
        String stored = storedPreferences();
        assertTrue(stored.contains("ciphertext"));
        // The ciphertext entry exists but the readable part of the key appears nowhere in the
        // stored values.
        assertFalse(stored.contains("demo123"));
    }

    @Test public void saveRefusesEmptyAndUnprefixedKeys() {
        // Empty text, text without the prefix, and the bare four-character prefix, which
        // LocalKeyVault rejects because it needs more than four characters; the typed text stays
        // in the field and nothing is stored.
        for (String typed : new String[]{"", "demo123", "psx_"}) {
            keyInput().setText(typed);
            tap("Запази ключа локално");
            dialog("Не успях да запазя ключа");
            assertEquals(typed, keyInput().getText().toString());
            assertEquals("{}", storedPreferences());
            assertTrue(screenText().contains("● API ключ: още няма записан\n"));
        }
    }

    @Test public void deleteAsksFirstThenRemovesTheKey() {
        keyInput().setText("psx_demo123");
        tap("Запази ключа локално");
        tap("Изтрий запазения ключ");
        // The negative button must leave the key saved; only the positive button below removes it
        // and empties the preferences.
        press(dialog("Изтриване на API ключ"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screenText().contains("● API ключ: записан и шифрован само на телефона\n"));

        tap("Изтрий запазения ключ");
        press(dialog("Изтриване на API ключ"), AlertDialog.BUTTON_POSITIVE);
        String all = screenText();
        assertTrue(all.contains("● Няма запазен ключ.\n"));
        assertTrue(all.contains("● API ключ: още няма записан\n"));
        assertEquals("{}", storedPreferences());
    }

    @Test public void stopReportsNoInitializedSession() {
        // The SDK used here throws from stop() on every call; the screen must report that no
        // session is initialized.
        tap("■   Аварийно СПРИ");
        assertEquals("Няма инициализирана сесия. Нищо не се споделя.",
                shadowOf(dialog("SDK не работи")).getMessage().toString());
    }
}
