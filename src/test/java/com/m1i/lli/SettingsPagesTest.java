/*
 * MainActivity's settings pages, each job run from the screen's own controls: the global
 * notification settings, each notification sub-page with one event's own settings, the keyword
 * alert editor, the buff monitor's register, edit, delete, display mode and order, the three
 * overlay settings dialogs with the action each sends to the service, and the server region
 * change with the new region in use by the next start. The packet table is published first
 * (Tables), so the controls that wait for the game data are on and no load runs behind a test.
 */
package com.m1i.lli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.binary.Prefs;
import app.binary.RegionConfig;
import app.binary.Tables;
import app.event.ConfigDialog;

import com.m1i.lli.capture.CaptureService;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives MainActivity through its own buttons, spinners, sliders and dialogs, checks the
 * SharedPreferences files or service intents that result, and often restarts the screen to check
 * that the stored values are shown again. Every helper that acts idles the main looper afterwards,
 * so work the screen posts has run before the next assertion.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * The action the buff tests expect on each intent to CaptureService after a buff registration,
     * edit, delete or buff overlay change; it is compared with the actions returned by
     * sentToService.
     */
    private static final String BUFF_CONFIG_CHANGED = "com.m1i.lli.action.BUFF_CONFIG_CHANGED";

    /**
     * Replaced on every start(), so helpers that read activity always act on the newest screen
     * after a restart.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // This runs before start() because start builds the screen. tearDown's reset undoes it, so
        // no test sees a table left by another.
        Tables.publish(Tables.table());
        start();
    }

    @After
    public void tearDown() {
        Tables.reset();
        // The region test switches this static field to "jp", and a static outlives the test.
        // Resetting it keeps the other tests reading the unsuffixed files such as
        // "laymini_notifications" rather than "laymini_notifications_jp".
        RegionConfig.region = "kr";
    }

    // Builds the screen anew, as a start of the app does.
    private void start() {
        // setup() takes the activity through create, start, resume and visible. The idle then runs
        // anything those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private void restart() {
        // The old screen goes through pause, stop and destroy before a new one is built. What the
        // new screen shows must therefore come from storage, not from the old instance's fields.
        controller.pause().stop().destroy();
        start();
    }

    private void click(int id) {
        // The idle lets listener work posted to the main looper finish. Only then are prefs or
        // dialogs checked.
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // A spinner choice as the user makes it: the listener hears it when the spinner lays out.
    private static void choose(Spinner spinner, int position) {
        // Without the idle, the listener would not yet have run and nothing would be stored when
        // the test reads prefs.
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    // A slider dragged to progress and let go (the bar keeps progress within its own bounds).
    private static void slide(SeekBar bar, int progress) {
        // The listener comes from the Robolectric shadow, and start and stop tracking are called
        // around setProgress. A listener that acts only when the thumb is released therefore still
        // sees the final progress.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
    }

    // The views of exactly this class under root, in screen order.
    private static <T extends View> List<T> find(View root, Class<T> type) {
        // Only an exact class match counts, so subclasses are left out. SwitchCompat and CheckBox
        // both extend Button, so find(root, Button.class) returns neither, and find(root,
        // TextView.class) returns no buttons.
        ArrayList<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The root itself is checked before its children. With this depth-first pre-order, list
        // indexes follow layout order.
        if (view.getClass() == type) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Idling first lets a dialog shown by posted code appear. If nothing new was shown, the
     * previous dialog comes back, which the region test relies on to see that no confirmation
     * opened.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View content(AlertDialog dialog) {
        // Searching from the decor view covers the dialog's whole window, whatever view its custom
        // content was put on.
        return dialog.getWindow().getDecorView();
    }

    private static void press(AlertDialog dialog, int which) {
        // which is an AlertDialog button constant such as BUTTON_POSITIVE; the idle runs the work
        // the click posts.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The intents sent to the capture service since the last call, in order.
    private static List<Intent> sentToService() {
        // Each getNextStartedService call removes the intent it returns, so this drains the queue.
        // Calls whose result is thrown away, as in the buff and overlay tests, clear earlier
        // intents so the next call sees only the step under test.
        ArrayList<Intent> sent = new ArrayList<>();
        // Every queued service start must target CaptureService, or the test fails here.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertEquals(CaptureService.class.getName(), intent.getComponent().getClassName());
            sent.add(intent);
        }
        return sent;
    }

    private static List<String> actions(List<Intent> sent) {
        // Keeps the intents' order, so a test can check, for example, that the mode toggle comes
        // before the visibility set.
        ArrayList<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static String text(View view) {
        // Works for Buttons too, since Button extends TextView.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void globalNotificationSettingsAreStoredAndShownAfterRestart() {
        click(R.id.tabNotification);
        // One click leaves "enabled" false at the check below, so the switch starts on.
        click(R.id.switchNotifications);
        click(R.id.switchDiscord);
        click(R.id.notifPageDisplayButton);
        click(R.id.switchEventDisplay);
        // The stored value is not the raw progress: 50 here is read back as 65.
        slide(activity.findViewById(R.id.seekTextOpacity), 50);
        // Progress 0 stores 0, so volume can go down to silence.
        slide(activity.findViewById(R.id.seekVolume), 0);
        // Past the bar's end: the bar stops at its maximum, 10 seconds.
        slide(activity.findViewById(R.id.seekDuration), 100);
        // Progress 20 is read back as 90, and the next line's 85 as 100.
        slide(activity.findViewById(R.id.seekSize), 20);
        slide(activity.findViewById(R.id.seekBackground), 85);
        choose(activity.findViewById(R.id.spinnerPosition), 0);
        // Position 3 stores "sound3" at once. The check comes now because the custom sound below
        // replaces it.
        choose(activity.findViewById(R.id.spinnerSound), 3);
        assertEquals("sound3", Prefs.getPrefs(activity).getString("sound_type", ""));
        // The button asks for ACTION_OPEN_DOCUMENT. receiveResult then returns a content URI as
        // the picker would, which makes sound_type "custom" and stores the URI.
        click(R.id.buttonCustomSound);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sounds/bell.ogg")));
        click(R.id.notifPageProcessingButton);
        // Position 2 stores "all_tables" as processing_condition.
        choose(activity.findViewById(R.id.spinnerProcessing), 2);

        // The unsuffixed file is the one used under the default "kr" region; see the region test.
        SharedPreferences prefs = activity.getSharedPreferences("laymini_notifications", 0);
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(prefs.getBoolean("discord_enabled", false));
        assertTrue(prefs.getBoolean("use_per_event_display_sound", false));
        assertEquals(65, prefs.getInt("text_opacity_percent", 0));
        assertEquals(0, prefs.getInt("volume_percent", -1));
        assertEquals(10, prefs.getInt("duration_seconds", 0));
        assertEquals(90, prefs.getInt("size_percent", 0));
        assertEquals(100, prefs.getInt("background_opacity_percent", 0));
        assertEquals("top_left", prefs.getString("position", ""));
        assertEquals("custom", prefs.getString("sound_type", ""));
        assertEquals("content://sounds/bell.ogg", prefs.getString("custom_sound_uri", ""));
        assertTrue(prefs.getBoolean("sound_enabled", false));
        assertEquals("all_tables", prefs.getString("processing_condition", ""));

        restart();
        click(R.id.tabNotification);
        assertFalse(activity.notificationToggleSwitch.isChecked());
        assertTrue(activity.notificationDiscordToggleSwitch.isChecked());
        assertTrue(activity.notificationEventDisplaySwitch.isChecked());
        assertEquals("65%", text(activity.notificationTextOpacityValueText));
        assertEquals("0%", text(activity.notificationVolumeValueText));
        // The bar's top position is 8 while the label shows 10 seconds. Progress and seconds
        // therefore differ, and the clamped slide to 100 in the first half lands on 8.
        assertEquals("10초", text(activity.notificationDurationValueText));
        assertEquals(8, ((SeekBar) activity.findViewById(R.id.seekDuration)).getProgress());
        assertEquals("90%", text(activity.notificationSizeValueText));
        assertEquals("100%", text(activity.notificationBackgroundOpacityValueText));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerPosition)).getSelectedItemPosition());
        // After restart the sound spinner stands on the custom entry at position 11, not on
        // "sound3".
        assertEquals(11, ((Spinner) activity.findViewById(R.id.spinnerSound)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerProcessing)).getSelectedItemPosition());
        // The status text says a file was chosen rather than showing the URI.
        assertEquals("파일 선택됨", text(activity.notificationCustomSoundStatusText));
    }

    @Test
    public void eachSubPageOpensAndOneEventGetsItsOwnSettings() {
        click(R.id.tabNotification);
        int[] buttons = {R.id.notifPageGeneralButton, R.id.notifPageDisplayButton, R.id.notifPageProcessingButton,
                R.id.notifPageKeywordButton, R.id.notifPageDiscordButton};
        int[] pages = {R.id.notifPageGeneral, R.id.notifPageDisplay, R.id.notifPageProcessing,
                R.id.notifPageKeyword, R.id.notifPageDiscord};
        // For each button, exactly its own page is VISIBLE and the other four are GONE.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            for (int j = 0; j < pages.length; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE, activity.findViewById(pages[j]).getVisibility());
            }
        }
        SharedPreferences prefs = Prefs.getPrefs(activity);

        // General: whether party invites show on this device; Discord: whether they are forwarded.
        click(R.id.notifPageGeneralButton);
        // The first switch in each list is party invite. One click stores false, and the reads
        // default to true, so the switch starts on.
        find(activity.findViewById(R.id.localEventList), SwitchCompat.class).get(0).performClick();
        assertFalse(prefs.getBoolean("local_party_invite", true));
        click(R.id.notifPageDiscordButton);
        find(activity.findViewById(R.id.discordEventList), SwitchCompat.class).get(0).performClick();
        assertFalse(prefs.getBoolean("discord_party_invite", true));

        // Display/sound: whispers get their own position, sound and duration.
        click(R.id.notifPageDisplayButton);
        // This turns on per-event display and sound, after which the event box appears.
        click(R.id.switchEventDisplay);
        LinearLayout box = activity.findViewById(R.id.eventSettingsBox);
        // Before the chosen event leaves the global settings, the box holds only one switch.
        // Turning that switch off adds the position, sound and duration controls, which is why
        // find is called again after each step.
        assertEquals(1, find(box, SwitchCompat.class).size());
        // Positions come from Prefs.eventTypes and, below, from anchorNames and soundChoices, so
        // the test does not depend on spinner order.
        choose(find(box, Spinner.class).get(0), Prefs.eventTypes.indexOf("whisper"));
        assertEquals("whisper", activity.displayEventKey);
        find(box, SwitchCompat.class).get(0).performClick();
        assertFalse(Prefs.isEventUseGlobal(activity, "whisper"));
        choose(find(box, Spinner.class).get(1), activity.anchorNames.indexOf("top_right"));
        find(box, SwitchCompat.class).get(1).performClick();
        assertTrue(Prefs.isEventSoundEnabled(activity, "whisper"));
        choose(find(box, Spinner.class).get(2), activity.soundChoices.indexOf("sound5"));
        // Past the bar's end: the duration stops at 10 seconds.
        slide(find(box, SeekBar.class).get(0), 50);

        assertEquals("top_right", prefs.getString("event_position_whisper", ""));
        assertEquals("sound5", prefs.getString("event_sound_type_whisper", ""));
        assertEquals(10, prefs.getInt("event_duration_seconds_whisper", 0));
        // Only whisper was given its own settings; party_invite still falls back to bottom_right
        // and 4 seconds.
        assertTrue(Prefs.usesPerEventSound(activity, "whisper"));
        assertFalse(Prefs.usesPerEventSound(activity, "party_invite"));
        assertEquals("bottom_right", Prefs.getEventPosition(activity, "party_invite"));
        assertEquals(4, Prefs.getEventDurationSeconds(activity, "party_invite"));

        restart();
        click(R.id.tabNotification);
        click(R.id.notifPageDisplayButton);
        // After restart the event must be chosen again before its stored position, sound and
        // duration are loaded into the box.
        choose(find(activity.findViewById(R.id.eventSettingsBox), Spinner.class).get(0), Prefs.eventTypes.indexOf("whisper"));
        box = activity.findViewById(R.id.eventSettingsBox);
        List<Spinner> spinners = find(box, Spinner.class);
        assertEquals(activity.anchorNames.indexOf("top_right"), spinners.get(1).getSelectedItemPosition());
        assertEquals(activity.soundChoices.indexOf("sound5"), spinners.get(2).getSelectedItemPosition());
        assertEquals(8, find(box, SeekBar.class).get(0).getProgress());
    }

    @Test
    public void keywordRulesAreAddedEditedAndDeleted() throws Exception {
        click(R.id.tabNotification);
        click(R.id.notifPageKeywordButton);
        LinearLayout box = activity.findViewById(R.id.keywordBox);
        // The first button adds or saves the form and the second deletes. Checkbox order, as the
        // checks bear out, is 0 normal, 1 world, 3 guild and 4 the server "데이안".
        EditText field = find(box, EditText.class).get(0);
        List<Button> buttons = find(box, Button.class);

        // An empty keyword is refused at the field.
        buttons.get(0).performClick();
        assertEquals("키워드를 입력", field.getError().toString());
        // The refused save leaves keyword_rules_json absent, not an empty array.
        assertNull(Prefs.getPrefs(activity).getString("keyword_rules_json", null));

        field.setText("보스");
        buttons.get(0).performClick();

        // A fresh form adds a second rule: world chat needs a target server.
        click(R.id.notifPageKeywordButton);
        field = find(box, EditText.class).get(0);
        buttons = find(box, Button.class);
        List<CheckBox> checks = find(box, CheckBox.class);
        field.setText("월드보스");
        checks.get(0).setChecked(false);
        checks.get(1).setChecked(true);
        buttons.get(0).performClick();
        // World chat without a checked server is refused with a toast and nothing is added.
        // Checking the server on the next line lets the save go through.
        assertEquals("대상 서버를 선택", ShadowToast.getTextOfLatestToast());
        checks.get(4).setChecked(true);
        buttons.get(0).performClick();

        // Edit the first rule: pick it in the list, change it, save.
        LinearLayout list = (LinearLayout) box.getChildAt(box.getChildCount() - 1);
        // Picking a row loads that rule into the form, so the next save replaces it and the count
        // stays 2.
        list.getChildAt(0).performClick();
        assertEquals("보스", field.getText().toString());
        field.setText("필드보스");
        checks.get(3).setChecked(true);
        buttons.get(0).performClick();
        JSONArray rules = new JSONArray(Prefs.getPrefs(activity).getString("keyword_rules_json", "[]"));
        assertEquals(2, rules.length());
        assertEquals("필드보스", rules.getJSONObject(0).getString("keyword"));
        assertEquals("[\"normal\",\"guild\"]", rules.getJSONObject(0).getJSONArray("channels").toString());

        // Delete the edited rule.
        buttons.get(1).performClick();
        rules = new JSONArray(Prefs.getPrefs(activity).getString("keyword_rules_json", "[]"));
        assertEquals(1, rules.length());
        JSONObject rule = rules.getJSONObject(0);
        assertEquals("월드보스", rule.getString("keyword"));
        assertEquals("[\"world\"]", rule.getJSONArray("channels").toString());
        assertEquals("[\"데이안\"]", rule.getJSONArray("servers").toString());

        restart();
        click(R.id.tabNotification);
        click(R.id.notifPageKeywordButton);
        box = activity.findViewById(R.id.keywordBox);
        list = (LinearLayout) box.getChildAt(box.getChildCount() - 1);
        assertEquals(1, list.getChildCount());
        // A row label joins the keyword, channels and servers with " · ".
        assertEquals("월드보스 · world · 데이안", text(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        checks = find(box, CheckBox.class);
        assertTrue(checks.get(1).isChecked());
        assertTrue(checks.get(4).isChecked());
        // After loading a world rule, the server checkbox's parent is shown.
        assertEquals(View.VISIBLE, ((View) checks.get(4).getParent()).getVisibility());
    }

    // The buff rows the service reports: two buffs of Alice that are not registered yet.
    private void broadcastDetectedBuffs() throws Exception {
        // The second row leaves out isActive and progress, so the screen's list must cope with
        // rows without those fields.
        JSONArray buffs = new JSONArray()
                .put(new JSONObject().put("buffId", 5001).put("name", "집중").put("remainingText", "12s")
                        .put("characterName", "Alice").put("isActive", 1).put("progress", 0.5))
                .put(new JSONObject().put("buffId", 5002).put("name", "수호").put("remainingText", "30s")
                        .put("characterName", "Alice"));
        // Setting the package directs the DPS broadcast to this app's receivers, which read the
        // buff rows from buff_stats_json.
        activity.sendBroadcast(new Intent("com.m1i.lli.action.DPS").setPackage(activity.getPackageName())
                .putExtra("buff_stats_json", buffs.toString()));
        ShadowLooper.idleMainLooper();
    }

    // Registers the detected buff whose label starts with name through the add dialog.
    private void registerDetected(String name, String displayName, String cooldown) {
        // The detect button lists the detected buffs labeled "name / ...". The loop keeps the last
        // label that starts with the name and " / ", so one name cannot match another that merely
        // begins with it.
        click(R.id.buttonBuffDetect);
        ShadowAlertDialog list = shadowOf(latestDialog());
        int index = -1;
        CharSequence[] items = list.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(name + " / ")) {
                index = i;
            }
        }
        list.clickOnItem(index);
        // Choosing an item opens a ConfigDialog. Its first input is the display name, its second
        // the cooldown in seconds, stored as cooldownSeconds.
        ConfigDialog dialog = (ConfigDialog) latestDialog();
        List<EditText> inputs = find(content(dialog), EditText.class);
        inputs.get(0).setText(displayName);
        inputs.get(1).setText(cooldown);
        // Saving goes through the dialog menu's own save button, not an AlertDialog button.
        dialog.menu.saveButton.performClick();
        ShadowLooper.idleMainLooper();
    }

    private ConfigDialog openBuffRow(String name) {
        LinearLayout rows = activity.findViewById(R.id.buffList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            // A row's first child is its label, in the same "name / ..." form as the detect list.
            if (text(row.getChildAt(0)).startsWith(name + " / ")) {
                row.performClick();
            }
        }
        return (ConfigDialog) latestDialog();
    }

    private JSONArray savedBuffs() throws Exception {
        // Buffs are stored as a JSON array under buff_items_json in "laymini_buff"; "[]" stands in
        // when nothing is saved yet.
        return new JSONArray(activity.getSharedPreferences("laymini_buff", 0).getString("buff_items_json", "[]"));
    }

    @Test
    public void buffsAreRegisteredEditedReorderedAndDeleted() throws Exception {
        broadcastDetectedBuffs();
        click(R.id.tabBuff);
        // The two detected buffs are listed before anything is registered.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.buffList)).getChildCount());
        // This drains the intents sent at startup so the next check counts only the two
        // registrations.
        sentToService();

        // An empty display name keeps the buff's own name.
        registerDetected("집중", "", "30");
        registerDetected("수호", "방패", "0");
        assertEquals(List.of(BUFF_CONFIG_CHANGED, BUFF_CONFIG_CHANGED), actions(sentToService()));
        JSONArray saved = savedBuffs();
        assertEquals(2, saved.length());
        // Buffs are saved in registration order, with the character name taken from the detected
        // row.
        assertEquals(5001L, saved.getJSONObject(0).getLong("buffId"));
        assertEquals("", saved.getJSONObject(0).getString("displayName"));
        assertEquals("Alice", saved.getJSONObject(0).getString("characterName"));
        assertEquals("방패", saved.getJSONObject(1).getString("displayName"));

        ConfigDialog edit = openBuffRow("집중");
        List<EditText> inputs = find(content(edit), EditText.class);
        // The edit dialog is prefilled with the stored cooldown, 30.
        assertEquals("30", inputs.get(1).getText().toString());
        inputs.get(1).setText("45");
        edit.menu.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(45, savedBuffs().getJSONObject(0).getInt("cooldownSeconds"));
        // Saving an edit replaces the entry instead of adding one.
        assertEquals(2, savedBuffs().length());

        // Display mode, always-show and order: the first entry moves down.
        click(R.id.buttonBuffSettings);
        AlertDialog settings = latestDialog();
        List<String> names = new ArrayList<>();
        for (TextView label : find(content(settings), TextView.class)) {
            names.add(label.getText().toString());
        }
        assertTrue(names.contains("집중 / Alice"));
        // Mode position 1 stores "registered_plus_other". The switch then stores
        // show_registered_always false; that read defaults to true, so the switch starts on.
        choose(find(content(settings), Spinner.class).get(0), 1);
        find(content(settings), SwitchCompat.class).get(0).performClick();
        // The first "▼" belongs to the first entry, 5001, which moves below 5002. The new order is
        // stored only after the positive button.
        find(content(settings), Button.class).stream().filter(b -> "▼".contentEquals(b.getText())).findFirst().get().performClick();
        press(settings, AlertDialog.BUTTON_POSITIVE);
        SharedPreferences buffPrefs = activity.getSharedPreferences("laymini_buff", 0);
        assertEquals("registered_plus_other", buffPrefs.getString("buff_display_mode", ""));
        assertFalse(buffPrefs.getBoolean("show_registered_always", true));
        assertEquals(5002L, savedBuffs().getJSONObject(0).getLong("buffId"));
        assertEquals(5001L, savedBuffs().getJSONObject(1).getLong("buffId"));

        ConfigDialog delete = openBuffRow("수호");
        delete.menu.deleteButton.performClick();
        ShadowLooper.idleMainLooper();
        saved = savedBuffs();
        assertEquals(1, saved.length());
        assertEquals(5001L, saved.getJSONObject(0).getLong("buffId"));
        assertEquals(45, saved.getJSONObject(0).getInt("cooldownSeconds"));
        // The edit, the settings dialog and the delete each sent one change action, giving three
        // since the drain in the check after registration.
        assertEquals(List.of(BUFF_CONFIG_CHANGED, BUFF_CONFIG_CHANGED, BUFF_CONFIG_CHANGED), actions(sentToService()));
    }

    @Test
    public void overlaySettingsReachTheService() {
        click(R.id.tabSettings);
        // Drains what opening the tab sent, so each dialog's own intents can be checked.
        sentToService();

        click(R.id.buttonDpsSettings);
        AlertDialog dps = latestDialog();
        List<SwitchCompat> switches = find(content(dps), SwitchCompat.class);
        // After the positive button, these two switches leave compact mode on, which sends
        // OVERLAY_MODE_TOGGLE first, and auto start off.
        switches.get(0).performClick();
        switches.get(1).performClick();
        // Past the bar's end: the opacity stops at 100%.
        slide(find(content(dps), SeekBar.class).get(0), 200);
        List<CheckBox> items = find(content(dps), CheckBox.class);
        // Clicking the second and tenth items turns show_time and show_monster_break off, while
        // show_total stays on.
        items.get(1).performClick();
        items.get(9).performClick();
        press(dps, AlertDialog.BUTTON_POSITIVE);
        List<Intent> sent = sentToService();
        assertEquals(List.of("com.m1i.lli.action.OVERLAY_MODE_TOGGLE", "com.m1i.lli.action.OVERLAY_VISIBILITY_SET"), actions(sent));
        Intent visibility = sent.get(1);
        assertFalse(visibility.getBooleanExtra("overlay_auto_start", true));
        assertEquals(100, visibility.getIntExtra("overlay_root_opacity_percent", 0));
        assertTrue(visibility.getBooleanExtra("overlay_show_total", false));
        assertFalse(visibility.getBooleanExtra("overlay_show_time", true));
        assertFalse(visibility.getBooleanExtra("overlay_show_monster_break", true));
        assertTrue(activity.compactMode);
        // The opacity is also stored in "laymini_overlay", not only sent.
        assertEquals(100, activity.getSharedPreferences("laymini_overlay", 0).getInt("overlay_root_opacity_percent", 0));

        click(R.id.buttonBuffOverlaySettings);
        AlertDialog buff = latestDialog();
        // The second switch stores buff_overlay_hide_inactive true.
        find(content(buff), SwitchCompat.class).get(1).performClick();
        choose(find(content(buff), Spinner.class).get(0), 1);
        List<SeekBar> bars = find(content(buff), SeekBar.class);
        // Layout position 1 is "horizontal". With it the third bar is disabled and the fifth,
        // which sets rows, is enabled.
        assertFalse(bars.get(2).isEnabled());
        assertTrue(bars.get(4).isEnabled());
        // Progress 3 is stored as 4 rows.
        slide(bars.get(4), 3);
        press(buff, AlertDialog.BUTTON_POSITIVE);
        // The buff overlay dialog sends only BUFF_CONFIG_CHANGED, unlike the DPS dialog's two
        // actions.
        assertEquals(List.of(BUFF_CONFIG_CHANGED), actions(sentToService()));
        SharedPreferences buffPrefs = activity.getSharedPreferences("laymini_buff", 0);
        assertTrue(buffPrefs.getBoolean("buff_overlay_hide_inactive", false));
        assertEquals("horizontal", buffPrefs.getString("buff_overlay_layout_mode", ""));
        assertEquals(4, buffPrefs.getInt("buff_overlay_horizontal_rows", 0));

        click(R.id.buttonMinimapSettings);
        AlertDialog minimap = latestDialog();
        // The second switch stores minimap_show_self_only true.
        find(content(minimap), SwitchCompat.class).get(1).performClick();
        // The map layer at the bar's start: 10%.
        slide(find(content(minimap), SeekBar.class).get(1), 0);
        // The label changes while sliding, before the dialog is confirmed.
        assertTrue(find(content(minimap), TextView.class).stream().anyMatch(t -> "지도 투명도: 10%".contentEquals(t.getText())));
        press(minimap, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("com.m1i.lli.action.MINIMAP_CONFIG_CHANGED"), actions(sentToService()));
        SharedPreferences overlayPrefs = activity.getSharedPreferences("laymini_overlay", 0);
        assertTrue(overlayPrefs.getBoolean("minimap_show_self_only", false));
        assertEquals(10, overlayPrefs.getInt("minimap_map_opacity_percent", 0));
        // The overlay opacity was left alone and reads 100.
        assertEquals(100, overlayPrefs.getInt("minimap_overlay_opacity_percent", 0));
    }

    @Test
    public void regionChangeSavesAndTheNextStartUsesTheNewRegion() {
        // setProperty returns the earlier value, kept here for the finally block. Pointing the
        // base URL at local port 9 keeps the login request built below from reaching a real
        // server.
        String baseUrl = System.setProperty("lli.baseUrl", "http://127.0.0.1:9");
        try {
            click(R.id.tabSettings);
            // Picking the region already in use asks nothing.
            click(R.id.buttonRegion);
            AlertDialog regions = latestDialog();
            // Item 0 is the current region, which tearDown resets to "kr" for every test. The
            // latest dialog is still the list, so no confirmation opened.
            shadowOf(regions).clickOnItem(0);
            assertTrue(latestDialog() == regions);

            click(R.id.buttonRegion);
            // Item 2 opens a confirmation titled "JP".
            shadowOf(latestDialog()).clickOnItem(2);
            AlertDialog confirm = latestDialog();
            assertEquals("JP", shadowOf(confirm).getTitle().toString());
            // Confirming stores the region, stops CaptureService, finishes the activity and kills
            // the process, as the checks below show.
            press(confirm, AlertDialog.BUTTON_POSITIVE);

            assertEquals("jp", activity.getSharedPreferences("mobilay_region", 0).getString("server_region", ""));
            assertEquals(CaptureService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

            // start() rather than restart(), since the old screen is already finishing. The new
            // screen reads the stored region into RegionConfig.
            start();
            assertEquals("jp", RegionConfig.region);
            assertEquals("http://127.0.0.1:9/jp", RegionConfig.baseUrl());
            assertEquals(ZoneId.of("Asia/Tokyo"), RegionConfig.zoneId());
            click(R.id.tabNotification);
            click(R.id.switchDiscord);
            // Under "jp" the settings go to a file suffixed "_jp", and the unsuffixed file gains
            // no "discord_enabled".
            assertTrue(activity.getSharedPreferences("laymini_notifications_jp", 0).getBoolean("discord_enabled", false));
            assertFalse(activity.getSharedPreferences("laymini_notifications", 0).contains("discord_enabled"));
            click(R.id.buttonGoogleLogin);
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(page);
            // The login page opens at the region's URL with a query, and a pending_state entry is
            // kept in the region's session file.
            assertTrue(page.getDataString().startsWith("http://127.0.0.1:9/jp/api/app/login/google?"));
            assertTrue(activity.getSharedPreferences("mobilay_app_session_jp", 0).contains("pending_state"));
        } finally {
            if (baseUrl == null) {
                System.setProperty("lli.baseUrl", "http://127.0.0.1:9");
            } else {
                System.setProperty("lli.baseUrl", baseUrl);
            }
        }
    }
}
