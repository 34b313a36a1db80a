/*
 * Builds a code-only Android screen that shows the read-only readiness of the phone and the peer
 * SDK, lets the user store or delete an API key through LocalKeyVault, and sends a stop command to
 * the SDK. onCreate creates every view in display order and keeps four status TextViews in fields.
 * refreshReadOnlyStatus fills those fields from network, battery and key state. It runs at the end
 * of onCreate, from the check button, after a key is saved or cleared, and on resume. The start
 * button is created disabled and nothing here enables it, and the portal button is enabled only
 * while the acknowledgement box is checked.
 */
package com.selralor.autoearn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Bulgarian screen for PROXIES.SX status, local API-key storage and emergency STOP. */
public final class PartnerSetupActivity extends Activity {
    /**
     * Theme colours as ARGB ints; the leading 0xFF alpha byte makes each one fully opaque.
     */
    private static final int NAVY = 0xFF03101B;
    private static final int PANEL = 0xFF0A283B;
    private static final int BORDER = 0xFF175769;
    private static final int WHITE = 0xFFF0F8FB;
    private static final int SUB = 0xFFB6D0DB;
    private static final int MINT = 0xFF50F0C9;
    private static final int WARN = 0xFFFFC77E;
    /**
     * Root vertical column inside the ScrollView. card() appends to it, so onCreate must assign it
     * before the first card() call.
     */
    private LinearLayout body;
    /**
     * Filled by refreshReadOnlyStatus. These stay null until onCreate creates them, which is why
     * every use is null-checked.
     */
    private TextView deviceStatus, keyStatus, sdkStatus, lastCheck;

    /**
     * Converts dp to physical pixels, rounding to the nearest int; for example, 17 dp at density
     * 2.75 gives 46.75, which rounds to 47.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Returns a new drawable on each call, so no two views share one whose state could change for
     * both.
     */
    private GradientDrawable rounded(int top, int bottom, int stroke) {
        // The gradient runs diagonally from the top-left to the bottom-right, from the first
        // colour to the second.
        GradientDrawable item = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        item.setCornerRadius(dp(17));
        item.setStroke(dp(1), stroke);
        return item;
    }

    /**
     * setTextSize with a bare number uses sp, so text follows the user's font scale; line spacing
     * adds 2 dp on top of the normal height.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(color);
        item.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        item.setLineSpacing(dp(2), 1.0f);
        return item;
    }

    /**
     * Adds the child at full parent width and natural height. The bottom margin in dp provides the
     * spacing between stacked rows.
     */
    private void add(LinearLayout parent, View child, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottomDp);
        parent.addView(child, params);
    }

    /**
     * Creates a padded rounded panel and attaches it to body with a 14 dp gap, so callers only
     * fill it. Cards appear in the order card() is called.
     */
    private LinearLayout card() {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(16), dp(16), dp(16), dp(16));
        item.setBackground(rounded(0xFF0C3041, 0xFF061B2B, BORDER));
        add(body, item, 14);
        return item;
    }

    /**
     * Adds a bold white title 5 dp above a smaller muted detail, then a 16 dp gap before the next
     * pair.
     */
    private void item(LinearLayout parent, String title, String detail) {
        add(parent, text(title, 15, WHITE, true), 5);
        add(parent, text(detail, 13, SUB, false), 16);
    }

    /**
     * One-button dialog whose button only dismisses it; every result and error message on this
     * screen goes through it.
     */
    private void inform(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Разбрах", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Any exception from startActivity, such as no app being able to handle the view intent, is
     * shown as a dialog that includes the address instead of crashing the screen.
     */
    private void openOfficial(String address) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception exception) {
            inform("Няма браузър", "Не намерих приложение, с което да отворя страницата. Адрес: " + address);
        }
    }

    /**
     * Builds a four-line readiness text. Network and battery are read independently, so a failure
     * reading one leaves the other's result intact.
     */
    private String readDeviceReadiness() {
        // All flags start false, so a missing manager, network or capability object yields the
        // negative Wi-Fi line.
        boolean wifi = false, validated = false, vpn = false;
        NetworkCapabilities caps;
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetwork returns null when there is no default network; that short-circuits
            // caps to null.
            Network network = manager == null ? null : manager.getActiveNetwork();
            caps = network == null ? null : manager.getNetworkCapabilities(network);
            if (caps != null) {
                // wifi is set inside the first try, so it keeps its value even if the later
                // capability reads throw.
                wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        } catch (SecurityException ignored) {
            // The OS denied network state access; everything stays unconfirmed.
            caps = null;
        }
        // In a second try block, a SecurityException keeps wifi and any flag set before the throw.
        if (caps != null) {
            try {
                vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            } catch (SecurityException ignored) {
                // Keep whatever could be read before access was denied.
            }
        }
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // battery intent without subscribing, so nothing needs unregistering.
        Intent battery = registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Rounds level over scale to a percentage; level 37 with scale 50 gives 74. A missing
        // level or a non-positive scale gives -1, which is shown as unknown, and this also avoids
        // division by zero.
        int percent = level >= 0 && scale > 0 ? Math.round(level * 100.0f / scale) : -1;
        // Wi-Fi only counts as ready when it is validated and not routed through a VPN.
        return (wifi && validated && !vpn
                        ? "● Wi-Fi: свързан и проверен"
                        : "● Wi-Fi: липсва, VPN или няма проверен интернет")
                + "\n● Батерия: " + (percent < 0 ? "неизвестна" : percent + "%")
                + "\n● Изолирана гостова мрежа: не може да се докаже от приложението"
                + "\n● Одобрение от PROXIES.SX: не е потвърдено";
    }

    /**
     * Each view is null-checked, so a call before onCreate creates them leaves that view alone.
     * The SDK line is fixed text and does not query the SDK.
     */
    private void refreshReadOnlyStatus() {
        if (deviceStatus != null) deviceStatus.setText(readDeviceReadiness());
        if (keyStatus != null) keyStatus.setText(LocalKeyVault.hasKey(this)
                ? "● API ключ: записан и шифрован само на телефона"
                : "● API ключ: още няма записан");
        if (sdkStatus != null) sdkStatus.setText(
                "● SDK: v1.3.2 е вграден, но НЕ е инициализиран и НЕ работи");
        // A new formatter is built on each refresh with the day.month.year hour:minute pattern,
        // the Bulgarian locale and the device's default time zone.
        if (lastCheck != null) lastCheck.setText("Проверено: " + new SimpleDateFormat(
                "dd.MM.yyyy HH:mm", java.util.Locale.forLanguageTag("bg-BG")).format(new Date()));
    }

    /**
     * IllegalStateException must be caught before Exception because it is a subclass. It is read
     * as there being no initialised session. Any other failure shows a message that points to the
     * system force-stop instead.
     */
    private void emergencyStop() {
        try {
            // stop() is called on the SDK singleton whatever its state, and the catch blocks
            // decide which message appears.
            sx.proxies.peer.ProxiesPeerSDK.getInstance().stop();
            inform("Команда STOP", "Изпратена е команда за спиране към SDK. Няма включено автоматично рестартиране.");
        } catch (IllegalStateException ignored) {
            inform("SDK не работи", "Няма инициализирана сесия. Нищо не се споделя.");
        } catch (Exception ignored) {
            inform("Проблем при STOP", "Не може да се потвърди спиране. Използвай Android: Настройки → Приложения → Eclipse AutoEarn → Принудително спиране.");
        }
    }

    /**
     * Builds the whole screen top to bottom; each add call places its view below the previous one
     * in the same parent.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);
        ScrollView scroll = new ScrollView(this);
        // Stretches the column to at least the viewport height when the content is short.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(NAVY);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(22), dp(18), dp(28));
        scroll.addView(body);
        setContentView(scroll);
        // On API 35 and later, the scroll view pads itself by the system-bar insets so the first
        // and last rows are not drawn under the status and navigation bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars());
                scroll.setPadding(0, system.top, 0, system.bottom);
                return insets;
            });
            // Asks for a new inset dispatch so the listener also runs for the insets already in
            // place.
            scroll.requestApplyInsets();
        }

        Button back = new Button(this);
        back.setAllCaps(false);
        back.setText("‹   Eclipse AutoEarn");
        back.setTextColor(MINT);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        add(body, back, 7);
        // Back only finishes this activity.
        back.setOnClickListener(v -> finish());

        add(body, text("PROXIES.SX контрол", 27, WHITE, true), 6);
        add(body, text("ECLIPSE AUTOEARN  ·  SDK v1.3.2  ·  v0.9", 11, MINT, true), 13);

        LinearLayout status = card();
        add(status, text("●  НЕАКТИВЕН", 16, WARN, true), 8);
        add(status, text("SDK v1.3.2 е вграден, но НЕ е стартиран. Няма клиентски трафик. Одобрението се очаква. Потвърден доход: $0.00.", 14, SUB, false), 0);

        add(body, text("API ключ — само в този телефон", 18, WHITE, true), 10);
        LinearLayout keyCard = card();
        // Reads LocalKeyVault once for the starting text; after that, the save and clear handlers
        // set the label directly.
        TextView keyText = text(LocalKeyVault.hasKey(this)
                ? "● Ключът е запазен локално (шифрован)."
                : "● Няма запазен ключ — можеш да изчакаш одобрението.", 13, SUB, false);
        add(keyCard, keyText, 12);
        EditText keyInput = new EditText(this);
        keyInput.setSingleLine(true);
        keyInput.setHint("psx_... (никога не го изпращай в чата)");
        keyInput.setHintTextColor(0xFF6E95A1);
        keyInput.setTextColor(WHITE);
        keyInput.setTextSize(14);
        // The password variation masks the typed key, and autofill is switched off for the field
        // below.
        keyInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyInput.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        add(keyCard, keyInput, 10);
        Button save = new Button(this);
        save.setText("Запази ключа локално");
        save.setAllCaps(false);
        save.setTextColor(NAVY);
        save.setBackground(rounded(0xFF58F2D3, 0xFF1CC3B6, 0xFF88FFE3));
        add(keyCard, save, 7);
        // On success, the field is emptied so the key does not stay in the view, the labels
        // refresh and a dialog confirms. If save throws, the lines after it are skipped, so the
        // typed text and the labels stay as they were and a generic error is shown.
        save.setOnClickListener(v -> {
            try {
                LocalKeyVault.save(this, keyInput.getText().toString());
                keyInput.setText("");
                keyText.setText("● Ключът е запазен локално (шифрован).");
                refreshReadOnlyStatus();
                inform("Записан локално", "Ключът е шифрован с AndroidKeyStore. Не се изпраща на PROXIES.SX и не стартира нищо.");
            } catch (Exception failure) {
                inform("Не успях да запазя ключа", "Провери формата psx_... и опитай отново. При постоянен проблем не изпращай ключа никъде.");
            }
        });
        Button clear = new Button(this);
        clear.setText("Изтрий запазения ключ");
        clear.setAllCaps(false);
        clear.setTextColor(MINT);
        clear.setBackground(rounded(PANEL, 0xFF061D2A, BORDER));
        add(keyCard, clear, 8);
        // Deletion goes through a confirmation dialog; only its positive button calls
        // LocalKeyVault.clear.
        clear.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Изтриване на API ключ")
                .setMessage("Наистина ли искаш да изтриеш шифрования ключ от телефона?")
                .setNegativeButton("Отказ", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Изтрий", (dialog, which) -> {
                    try {
                        LocalKeyVault.clear(this);
                        keyInput.setText("");
                        keyText.setText("● Няма запазен ключ.");
                        refreshReadOnlyStatus();
                    } catch (Exception failure) {
                        inform("Грешка", "Неуспешно изтриване. Не въвеждай нов ключ преди да се реши проблемът.");
                    }
                }).show());
        add(keyCard, text("СТАРТ на споделянето остава заключен. Необходим е одобрен акаунт, проверена мрежова изолация и надежден лимит на трафика.", 12, WARN, false), 0);

        add(body, text("Състояние на SDK и телефона", 19, WHITE, true), 10);
        LinearLayout statusAdminCard = card();
        // The four status fields are assigned here, before refreshReadOnlyStatus at the end of
        // this card fills them.
        sdkStatus = text("", 14, WARN, true);
        add(statusAdminCard, sdkStatus, 12);
        keyStatus = text("", 14, SUB, false);
        add(statusAdminCard, keyStatus, 12);
        deviceStatus = text("", 13, SUB, false);
        add(statusAdminCard, deviceStatus, 14);
        lastCheck = text("", 12, SUB, false);
        add(statusAdminCard, lastCheck, 12);
        Button check = new Button(this);
        check.setAllCaps(false);
        check.setText("⟳   Провери устройството");
        check.setTextColor(NAVY);
        check.setBackground(rounded(0xFF64F6D7, 0xFF24BEBA, MINT));
        add(statusAdminCard, check, 10);
        check.setOnClickListener(v -> refreshReadOnlyStatus());
        Button locked = new Button(this);
        locked.setAllCaps(false);
        locked.setText("▶   START — изключен до одобрение");
        locked.setTextColor(0xFF92AAB6);
        locked.setBackground(rounded(0xFF142738, 0xFF101D2B, BORDER));
        // Created disabled and given no click listener; nothing on this screen enables it.
        locked.setEnabled(false);
        add(statusAdminCard, locked, 10);
        add(statusAdminCard, text("Стартът е заключен: SDK няма проверен лимит за трафик и изолацията на домашната мрежа не може да се потвърди автоматично.", 12, WARN, false), 12);
        Button stop = new Button(this);
        stop.setAllCaps(false);
        stop.setText("■   Аварийно СПРИ / провери дали работи");
        stop.setTextColor(WHITE);
        stop.setBackground(rounded(0xFF75303A, 0xFF3C1826, 0xFFB24E5C));
        add(statusAdminCard, stop, 8);
        // The emergency stop runs on each tap, whether or not the SDK was ever started.
        stop.setOnClickListener(v -> emergencyStop());
        // First fill of the status card, after all four fields exist.
        refreshReadOnlyStatus();


        add(body, text("Кандидат: PROXIES.SX", 18, WHITE, true), 10);
        LinearLayout candidate = card();
        item(candidate, "Как идват парите", "За действително обслужен клиентски трафик, ако устройството е допуснато и има търсене. Няма фиксирана публична ставка.");
        item(candidate, "Как се получават", "Според договора и платежния метод. Публикуваният праг за теглене чрез Android SDK API е $10.");
        item(candidate, "Какво е необходимо", "Партньорски акаунт, подписано споразумение, деклариран източник на трафик, одобрена регистрация на едно устройство.");

        add(body, text("Важни рискове", 18, WHITE, true), 10);
        LinearLayout risks = card();
        item(risks, "Публичен IP адрес", "Сайтовете ще виждат домашния ти IP за трафика на други клиенти. Възможни са блокиране, злоупотреби и последствия от интернет доставчика.");
        item(risks, "Домашна локална мрежа", "Доставчикът не е публикувал потвърдена изолация от други устройства. Не включвай модул на основната си домашна мрежа без отделен/изолиран гостов Wi-Fi.");
        item(risks, "Контрол на трафика", "Публикуваният SDK няма вграден строг лимит за GB. До внедряването на надежден лимит и автоматично спиране реална връзка няма да се пуска.");
        item(risks, "Независима проверка", "Преди включване трябва да потвърдим договора, добросъвестността на доставчика и разрешението от интернет оператора.");

        add(body, text("Следващи проверки", 18, WHITE, true), 10);
        LinearLayout checks = card();
        item(checks, "1. Прочит на договора", "Условията за изплащане, допустим трафик и отговорност трябва да са приемливи.");
        item(checks, "2. Изолирана мрежа", "Гостова мрежа, която няма достъп до домашните устройства, и потвърждение от интернет доставчика.");
        item(checks, "3. Контроли в приложението", "Изрично отделно включване, видим STOP, проверим лимит, известие и автоматично спиране.");
        item(checks, "4. Малък тест", "Само след одобрение, като измерим реално изплатимите награди и разходите.");
        // The checkbox gates the portal button below, which starts disabled and at 45% opacity.
        CheckBox acknowledge = new CheckBox(this);
        acknowledge.setText("Разбирам, че отварянето на портала НЕ включва споделяне на интернет.");
        acknowledge.setTextSize(13);
        acknowledge.setTextColor(SUB);
        acknowledge.setButtonTintList(android.content.res.ColorStateList.valueOf(MINT));
        add(body, acknowledge, 10);
        Button portal = new Button(this);
        portal.setText("Отвори партньорския портал  ↗");
        portal.setAllCaps(false);
        portal.setTextSize(15);
        portal.setTextColor(0xFF01282C);
        portal.setBackground(rounded(0xFF68F5D3, 0xFF20C5BC, 0xFF93FFDE));
        portal.setEnabled(false);
        portal.setAlpha(0.45f);
        add(body, portal, 10);
        // Enabled state and opacity follow the checkbox on every change, so unchecking it locks
        // the button again.
        acknowledge.setOnCheckedChangeListener((button, checked) -> {
            portal.setEnabled(checked);
            portal.setAlpha(checked ? 1.0f : 0.45f);
        });
        // Both link buttons go through openOfficial, which handles a device with no browser.
        portal.setOnClickListener(v -> openOfficial("https://farmer.proxies.sx/"));
        Button terms = new Button(this);
        terms.setAllCaps(false);
        terms.setText("Прочети публичните условия  ↗");
        terms.setTextColor(MINT);
        terms.setTextSize(14);
        terms.setBackground(rounded(0xFF0D3042, 0xFF071C2B, BORDER));
        add(body, terms, 16);
        terms.setOnClickListener(v -> openOfficial("https://www.proxies.sx/earn"));
        TextView footer = text("Нищо не се стартира автоматично. Не въвеждай пароли или API ключове в чата или в GitHub. Версия v0.9 — SDK status, Wi-Fi проверка и стоп бутон. START остава заключен.", 12, SUB, false);
        add(body, footer, 12);
    }

    /**
     * Re-reads the status each time the screen returns to the foreground, so network or key
     * changes made elsewhere show up without tapping the check button.
     */
    @Override protected void onResume() {
        super.onResume();
        if (deviceStatus != null) refreshReadOnlyStatus();
    }
}
