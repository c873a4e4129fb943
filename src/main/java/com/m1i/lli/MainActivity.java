/*
 * The app's main screen. Six tabs share one scrolling page: status (capture state, identity and the
 * capture and party-share controls), combat (the live DPS panel, target choice, skill table and
 * buff summary), buff (the buff monitor rows and their settings), account (sign-in, homework helper
 * and studio upload), notification (five sub-pages of alert settings) and settings (overlays, theme,
 * server region, saved battle records, exit). The listeners and tasks in app.binary do the work of
 * each control (MainMenuClickListener and MainMenuClickListener2 for the buttons, SpinnerListener and
 * SettingSpinnerListener for the spinners, OptionClickListener, OptionSwitchClickListener and
 * ModeClickListener for the switches and rows, the slider, keyword and dialog listeners, and the
 * tasks MainActivityTask, LoginCompleteTask, ServerSyncTask and BattleRecordTask); this class binds
 * the views, attaches those listeners, keeps the state they share, draws the rows and dialogs that
 * depend on data, and starts the start-up work: loading the game data, the update check and
 * restoring the signed-in session. The capture service reports through
 * broadcasts that DpsBroadcastReceiver copies into the fields below.
 */
package com.m1i.lli;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;

import app.binary.AccountLongClickListener;
import app.binary.ActivityResultHandler;
import app.binary.AppDataUtils;
import app.binary.BattleRecordTask;
import app.binary.BuffConfig;
import app.binary.BuffMonitorRow;
import app.binary.DialogDismissListener;
import app.binary.DialogShowListener;
import app.binary.DpsSnapshots;
import app.binary.EntityPredicate;
import app.binary.FashionItemStore;
import app.binary.GameDataLoader;
import app.binary.ItemComparator;
import app.binary.ItemSearchClickListener;
import app.binary.KeywordActionListener;
import app.binary.KeywordRuleDraft;
import app.binary.LabeledSeekBarListener;
import app.binary.ListItemMoveListener;
import app.binary.LogTopic;
import app.binary.LoginCompleteTask;
import app.binary.MainActivityTask;
import app.binary.MainMenuClickListener;
import app.binary.MainMenuClickListener2;
import app.binary.MainTab;
import app.binary.ModeClickListener;
import app.binary.NotificationDispatcher;
import app.binary.NotificationSliderListener;
import app.binary.OptionApplyFunction;
import app.binary.OptionClickListener;
import app.binary.OptionSwitchClickListener;
import app.binary.Prefs;
import app.binary.PullToRefreshTouchListener;
import app.binary.RegionConfig;
import app.binary.SeekBarLabelListener;
import app.binary.ServerSyncTask;
import app.binary.SessionInfo;
import app.binary.SettingSpinnerListener;
import app.binary.SkillRow;
import app.binary.SliderValueListener;
import app.binary.SnapshotManager;
import app.binary.SpinnerListener;
import app.binary.StatColumn;
import app.binary.StatsDetailClickListener;
import app.binary.ToggleRefreshListener;
import app.binary.UiStrings;
import app.event.ConfigDialog;
import app.event.DpsBroadcastReceiver;
import app.event.PostedJob;
import app.event.ThemeManager;

import com.m1i.lli.capture.CaptureService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;

public class MainActivity extends ComponentActivity {

    /** Event sound choices, keyed by event; the listeners touch it only to load this class. */
    public static final LinkedHashMap eventSoundMap = new LinkedHashMap();

    // Where the browser sign-in page sends the user back to, with the code and state.
    private static final String LOGIN_SCHEME = "com.m1i.lli";
    private static final String LOGIN_HOST = "login";
    private static final String LOGIN_REDIRECT = LOGIN_SCHEME + "://" + LOGIN_HOST;
    // Preference file of the signed-in session (region-suffixed).
    private static final String SESSION_PREFS = "mobilay_app_session";
    // Preference key of the saved keyword alert rules, in the notification preferences.
    private static final String KEYWORD_RULES_KEY = "keyword_rules_json";

    // The view each MainMenuClickListener action is attached to; the index is the action id.
    private static final int[] MENU_VIEWS = {
            R.id.columnCrit, R.id.columnAdd, R.id.columnPower, R.id.columnFast, R.id.buttonTheme,
            R.id.buttonCapture, R.id.buttonStatusHomework, R.id.buttonCustomSound, R.id.buttonStats,
            R.id.tabBuff, R.id.buttonSnapshotList, R.id.buttonBuffDetect, R.id.buttonBuffSettings,
            R.id.buttonPartyShare, R.id.buttonTimer2m, R.id.buttonStatsReset};
    // The view each MainMenuClickListener2 action is attached to; the index is the action id, and
    // the last one (29) sorts by contribution.
    private static final int[] MENU2_VIEWS = {
            R.id.buttonSnapshotSave, R.id.buttonSnapshotUpload, R.id.buttonStatusRecords,
            R.id.buttonDpsOverlay, R.id.buttonDpsSettings, R.id.buttonSettingsRecords,
            R.id.buttonBuffOverlaySettings, R.id.buttonMinimapOverlay, R.id.buttonMinimapSettings,
            R.id.notifPageGeneralButton, R.id.notifPageDisplayButton, R.id.notifPageProcessingButton,
            R.id.notifPageKeywordButton, R.id.notifPageDiscordButton, R.id.switchNotifications,
            R.id.switchDiscord, R.id.switchEventDisplay, R.id.buttonTestNotice, R.id.tabStatus,
            R.id.tabCombat, R.id.tabAccount, R.id.tabNotification, R.id.tabSettings,
            R.id.buttonGoogleLogin, R.id.columnSkillName, R.id.buttonHomeworkWeb,
            R.id.headerSkillStats, R.id.buttonStudioUpload, R.id.headerBuffStats,
            R.id.columnContribution};
    // NotificationSliderListener kinds 0..4: text opacity, volume, duration, size, background.
    private static final int[] SLIDER_VIEWS = {
            R.id.seekTextOpacity, R.id.seekVolume, R.id.seekDuration, R.id.seekSize, R.id.seekBackground};
    // In MainTab order.
    private static final int[] TAB_VIEWS = {
            R.id.tabStatus, R.id.tabCombat, R.id.tabBuff, R.id.tabAccount, R.id.tabNotification, R.id.tabSettings};
    private static final int[] PAGE_VIEWS = {
            R.id.pageStatus, R.id.pageCombat, R.id.pageBuff, R.id.pageAccount, R.id.pageNotification, R.id.pageSettings};
    // In LogTopic order.
    private static final int[] NOTIFICATION_PAGE_VIEWS = {
            R.id.notifPageGeneral, R.id.notifPageDisplay, R.id.notifPageProcessing, R.id.notifPageKeyword, R.id.notifPageDiscord};
    private static final int[] NOTIFICATION_BUTTON_VIEWS = {
            R.id.notifPageGeneralButton, R.id.notifPageDisplayButton, R.id.notifPageProcessingButton,
            R.id.notifPageKeywordButton, R.id.notifPageDiscordButton};
    // Skill table column titles in StatColumn order.
    private static final int[] COLUMN_VIEWS = {
            R.id.columnSkillName, R.id.columnContribution, R.id.columnCrit, R.id.columnAdd, R.id.columnPower, R.id.columnFast};

    // ---- Start-up ----

    /** True while MainActivityTask mode 1 loads the game data; the service controls wait for it. */
    public boolean codeLoading;
    /** True once the game data has loaded; the service controls stay off until then. */
    public boolean codeLoaded;
    /** The loading overlay; removed from the screen and set to null when the load has finished. */
    public View loadingOverlay;
    /** The loading overlay's text; null once the overlay is gone. */
    public TextView loadingText;

    // ---- State of the capture service as this screen knows it ----

    /** Capture is running (set on start, cleared on stop, and copied from each DPS broadcast). */
    public boolean captureActive;
    /** Stats measuring is running. */
    public boolean statsActive;
    /** Party share is on. */
    public boolean partyShareEnabled = true;
    /** The DPS overlay is shown. */
    public boolean dpsOverlayShown;
    /** The minimap overlay is shown. */
    public boolean minimapOverlayShown;
    /** The DPS overlay is in compact mode. */
    public boolean compactMode;
    /** The buff overlay window is shown. */
    public boolean buffOverlayEnabled;
    /** DPS overlay item: total damage. */
    public boolean overlayShowTotal = true;
    /** DPS overlay item: time. */
    public boolean overlayShowTime = true;
    /** DPS overlay item: critical rate. */
    public boolean overlayShowCrit = true;
    /** DPS overlay item: additional-hit rate. */
    public boolean overlayShowAdd = true;
    /** DPS overlay item: heavy-hit rate. */
    public boolean overlayShowPower = true;
    /** DPS overlay item: multi-hit rate. */
    public boolean overlayShowFast = true;
    /** DPS overlay item: awakening. */
    public boolean overlayShowAwakening = true;
    /** DPS overlay item: monster info. */
    public boolean overlayShowMonsterInfo = true;
    /** DPS overlay item: monster health and damage. */
    public boolean overlayShowMonsterHealth = true;
    /** DPS overlay item: monster break. */
    public boolean overlayShowMonsterBreak = true;

    // ---- Result launchers ----

    /** Asks for the VPN permission; the answer goes to ActivityResultHandler kind 1. */
    public ActivityResultLauncher<Intent> vpnPermissionLauncher;
    /** Picks a custom alert sound file; the Uri goes to ActivityResultHandler kind 0. */
    public ActivityResultLauncher<String[]> pickFileLauncher;

    // ---- Live DPS panel ----

    /** DPS, short form. */
    public TextView dpsText;
    /** DPS, whole number. */
    public TextView dpsExactText;
    /** Total damage, short form. */
    public TextView totalDamageText;
    /** Total damage, exact. */
    public TextView totalDamageExactText;
    /** Elapsed time, mm:ss or h:mm:ss. */
    public TextView elapsedText;
    /** Critical rate. */
    public TextView critRateText;
    /** Additional-hit rate. */
    public TextView addRateText;
    /** Heavy-hit rate. */
    public TextView powerRateText;
    /** Multi-hit rate. */
    public TextView fastRateText;
    /** Buff summary of the combat tab. */
    public TextView footerText;
    /** Critical rate bar (tenths of a percent). */
    public ProgressBar critRateBar;
    /** Additional-hit rate bar. */
    public ProgressBar addRateBar;
    /** Heavy-hit rate bar. */
    public ProgressBar powerRateBar;
    /** Multi-hit rate bar. */
    public ProgressBar fastRateBar;

    // ---- Skill table ----

    /** Skill rows of the last DPS broadcast. */
    public List skillRows = Collections.emptyList();
    /** Total damage of the last DPS broadcast, the base of the contribution column. */
    public long skillTotalDamage;
    /** Elapsed milliseconds of the last DPS broadcast. */
    public long skillElapsedMs;
    /** Column the skill table is sorted by. */
    public StatColumn sortKey = StatColumn.CONTRIBUTION;

    // ---- Target choice ----

    /** Picks whose damage the panel shows. */
    public Spinner userTargetSpinner;
    /** Adapter over userTargetLabels. */
    public ArrayAdapter userTargetAdapter;
    /** Adapter over monsterTargetLabels. */
    public ArrayAdapter monsterTargetAdapter;
    /** Labels of the user targets, refilled in place by each DPS broadcast. */
    public final ArrayList<String> userTargetLabels = new ArrayList<>(Collections.singletonList("-"));
    /** Ids of the user targets, position by position with userTargetLabels. */
    public final ArrayList<Long> userTargetIds = new ArrayList<>(Collections.singletonList(0L));
    /** Labels of the monster targets, refilled in place by each DPS broadcast. */
    public final ArrayList<String> monsterTargetLabels = new ArrayList<>(Collections.singletonList("-"));
    /** Id of the chosen user target. */
    public long selectedTargetId;
    /** Id of the user target the service was last told about. */
    public long reportedTargetId;
    /** Set while a broadcast moves the target spinner, so the spinner listener ignores it. */
    public boolean updatingTargetSelection;

    // ---- Battle records ----

    /** A battle record save or upload is running. */
    public boolean snapshotBusy;
    /** There is a running capture whose battle record can be saved or uploaded. */
    public boolean snapshotAvailable;
    /** Saves the current battle record on the device. */
    public View dpsSnapshotSaveButton;
    /** Uploads the current battle record. */
    public View dpsSnapshotUploadButton;
    /** The open list of saved battle records, or null. */
    public Dialog snapshotListDialog;

    // ---- Buffs ----

    /** Buff monitor rows (BuffMonitorRow) of the last DPS broadcast. */
    public final ArrayList buffs = new ArrayList();
    /** The combat tab's buff stats section is collapsed. */
    public boolean buffSectionCollapsed;

    // ---- Notifications ----

    /** Shows alerts, plays their sounds and forwards them. */
    public NotificationDispatcher notificationCenter;
    /** Event key whose own settings the display/sound page shows. */
    public String displayEventKey;
    /** Stored alert position codes, in the position spinners' order. */
    public final List<String> anchorNames = Arrays.asList("top_left", "top_right", "bottom_left", "bottom_right");
    /** Stored alert sound codes, in the sound spinners' order. */
    public final List<String> soundChoices = Arrays.asList("none", "sound1", "sound2", "sound3", "sound4", "sound5",
            "sound6", "sound7", "sound8", "sound9", "sound10", "custom");
    /** Stored processing alert conditions, in the processing spinner's order. */
    public final List<String> processingModeOptions = Arrays.asList("table", "item", "all_tables");
    /** Set while this screen moves a settings spinner itself, so its listener ignores it. */
    public boolean updatingSettingSpinners;
    /** Event key waiting for a picked sound file; null when the pick is for the global sound. */
    public String soundPickEventKey;
    /** Value of the text opacity slider. */
    public TextView notificationTextOpacityValueText;
    /** Value of the volume slider. */
    public TextView notificationVolumeValueText;
    /** Value of the duration slider. */
    public TextView notificationDurationValueText;
    /** Value of the size slider. */
    public TextView notificationSizeValueText;
    /** Value of the background opacity slider. */
    public TextView notificationBackgroundOpacityValueText;
    /** Whether a custom sound file is chosen. */
    public TextView notificationCustomSoundStatusText;
    /** Alerts on or off. */
    public CompoundButton notificationToggleSwitch;
    /** Discord forwarding on or off. */
    public CompoundButton notificationDiscordToggleSwitch;
    /** Per-event display and sound settings on or off. */
    public CompoundButton notificationEventDisplaySwitch;

    // ---- Account and homework ----

    /** The signed-in session, or null. */
    public SessionInfo session;
    /** A sign-in, sign-out or session check is running; the account button waits for it. */
    public boolean accountBusy;
    /** A homework refresh is running. */
    public boolean homeworkRefreshing;
    /** Key of the character whose homework is shown ("" for the first). */
    public String selectedCharacterId = "";
    /** The scroll view of all pages. */
    public ScrollView mainScrollView;
    /** The tab shown. */
    public MainTab currentTab = MainTab.STATUS;
    /** Raw Y where a pull-to-refresh began, or -1 when none is tracked. */
    public float pullStartY = -1.0f;
    /** The tracked pull has gone far enough to refresh on release. */
    public boolean pullTriggered;
    /** Name of the current character, or "-". */
    public TextView characterNameText;

    // ---- Studio upload and dialogs ----

    /** A studio upload is running. */
    public boolean studioUploading;
    /** The open buff edit dialog, or null. */
    public ConfigDialog buffEditDialog;
    /** The combat tab's skill table section is collapsed. */
    public boolean skillSectionCollapsed;

    // ---- Views and state used only here ----

    private final DpsBroadcastReceiver dpsReceiver = new DpsBroadcastReceiver(1, this);
    // Rebuilds the screen in the other theme when the theme switch flips the stored choice.
    private final SharedPreferences.OnSharedPreferenceChangeListener themeListener = (prefs, key) -> {
        if ("light_theme".equals(key)) {
            recreate();
        }
    };
    private LogTopic notificationPage = LogTopic.GENERAL;
    private TextView statusLine;
    private TextView captureStateText;
    private TextView selfServerText;
    private TextView selfMapText;
    private TextView selfSessionText;
    private TextView captureButton;
    private TextView partyShareButton;
    private TextView statsButton;
    private View[] gatedControls;
    private TextView dpsOverlayButton;
    private TextView minimapButton;
    private TextView buffOverlayStateText;
    private LinearLayout skillTable;
    private View skillSection;
    private TextView skillSectionHeader;
    private View buffStatsSection;
    private TextView buffStatsHeader;
    private LinearLayout buffListBox;
    private TextView buffSummaryText;
    private TextView accountText;
    private TextView googleLoginButton;
    private View homeworkWebButton;
    private LinearLayout homeworkBox;
    private TextView studioSummaryText;
    private View studioUploadButton;
    private SeekBar textOpacitySeek;
    private SeekBar volumeSeek;
    private SeekBar durationSeek;
    private SeekBar sizeSeek;
    private SeekBar backgroundSeek;
    private Spinner soundSpinner;
    private Spinner positionSpinner;
    private Spinner processingSpinner;
    private LinearLayout eventSettingsBox;
    private LinearLayout keywordBox;
    private LinearLayout localEventList;
    private LinearLayout discordEventList;

    // ---- Lifecycle ----

    /**
     * Applies the stored light or dark choice: it picks the light or night resources (colours
     * such as lay_text) and records the choice in ThemeManager.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        boolean light = base.getSharedPreferences("laymini_ui", 0).getBoolean("light_theme", false);
        ThemeManager.applyTheme(light ? 1 : 2);
        Configuration override = new Configuration();
        override.uiMode = (base.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (light ? Configuration.UI_MODE_NIGHT_NO : Configuration.UI_MODE_NIGHT_YES);
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean light = getSharedPreferences("laymini_ui", 0).getBoolean("light_theme", false);
        setTheme(light ? android.R.style.Theme_DeviceDefault_Light_DarkActionBar : android.R.style.Theme_DeviceDefault);
        super.onCreate(savedInstanceState);
        // The region names the region-suffixed preference files, so it is read before any of them.
        RegionConfig.loadRegion(this);
        UiStrings.resources = getResources();
        GameDataLoader.appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        bindViews();
        attachListeners();
        vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultHandler(this, 1));
        pickFileLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                new ActivityResultHandler(this, 0));
        notificationCenter = new NotificationDispatcher(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.m1i.lli.action.DPS");
        filter.addAction("com.m1i.lli.action.IDENTITY");
        filter.addAction("com.m1i.lli.action.DPS_SNAPSHOT_RESULT");
        // The service's broadcasts are package-scoped, so the receiver needs no export.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(dpsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dpsReceiver, filter);
        }
        getSharedPreferences("laymini_ui", 0).registerOnSharedPreferenceChangeListener(themeListener);

        refreshViews();
        updateSectionViews();
        setSortKey(sortKey);
        showBuffList(buffs);
        updateSelfIdentity("", "", "", "");
        updateGoogleLoginView();
        showScreen(MainTab.STATUS);

        startLoading();
        new Thread(new MainActivityTask(this, 2)).start();
        restoreSession();
        handleLoginIntent(getIntent());
    }

    /** Receives the browser sign-in's return while the screen is open. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLoginIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(dpsReceiver);
        getSharedPreferences("laymini_ui", 0).unregisterOnSharedPreferenceChangeListener(themeListener);
        if (snapshotListDialog != null) {
            snapshotListDialog.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {
        statusLine = findViewById(R.id.textStatusLine);
        mainScrollView = findViewById(R.id.mainScroll);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingText = findViewById(R.id.textLoading);

        captureStateText = findViewById(R.id.textCaptureState);
        selfServerText = findViewById(R.id.textSelfServer);
        characterNameText = findViewById(R.id.textSelfName);
        selfMapText = findViewById(R.id.textSelfMap);
        selfSessionText = findViewById(R.id.textSelfSession);
        captureButton = findViewById(R.id.buttonCapture);
        partyShareButton = findViewById(R.id.buttonPartyShare);

        dpsText = findViewById(R.id.textDps);
        dpsExactText = findViewById(R.id.textDpsExact);
        totalDamageText = findViewById(R.id.textTotal);
        totalDamageExactText = findViewById(R.id.textTotalExact);
        elapsedText = findViewById(R.id.textElapsed);
        critRateText = findViewById(R.id.textCritRate);
        addRateText = findViewById(R.id.textAddRate);
        powerRateText = findViewById(R.id.textPowerRate);
        fastRateText = findViewById(R.id.textFastRate);
        critRateBar = findViewById(R.id.barCrit);
        addRateBar = findViewById(R.id.barAdd);
        powerRateBar = findViewById(R.id.barPower);
        fastRateBar = findViewById(R.id.barFast);
        footerText = findViewById(R.id.textBuffStats);
        statsButton = findViewById(R.id.buttonStats);
        dpsSnapshotSaveButton = findViewById(R.id.buttonSnapshotSave);
        dpsSnapshotUploadButton = findViewById(R.id.buttonSnapshotUpload);
        userTargetSpinner = findViewById(R.id.spinnerUserTarget);
        skillTable = findViewById(R.id.skillTable);
        skillSection = findViewById(R.id.skillSection);
        skillSectionHeader = findViewById(R.id.headerSkillStats);
        buffStatsSection = findViewById(R.id.buffStatsSection);
        buffStatsHeader = findViewById(R.id.headerBuffStats);

        buffListBox = findViewById(R.id.buffList);
        buffSummaryText = findViewById(R.id.textBuffSummary);

        accountText = findViewById(R.id.textAccount);
        googleLoginButton = findViewById(R.id.buttonGoogleLogin);
        homeworkWebButton = findViewById(R.id.buttonHomeworkWeb);
        homeworkBox = findViewById(R.id.homeworkList);
        studioSummaryText = findViewById(R.id.textStudioSummary);
        studioUploadButton = findViewById(R.id.buttonStudioUpload);

        notificationToggleSwitch = findViewById(R.id.switchNotifications);
        notificationDiscordToggleSwitch = findViewById(R.id.switchDiscord);
        notificationEventDisplaySwitch = findViewById(R.id.switchEventDisplay);
        notificationTextOpacityValueText = findViewById(R.id.textTextOpacityValue);
        notificationVolumeValueText = findViewById(R.id.textVolumeValue);
        notificationDurationValueText = findViewById(R.id.textDurationValue);
        notificationSizeValueText = findViewById(R.id.textSizeValue);
        notificationBackgroundOpacityValueText = findViewById(R.id.textBackgroundValue);
        notificationCustomSoundStatusText = findViewById(R.id.textCustomSoundStatus);
        textOpacitySeek = findViewById(R.id.seekTextOpacity);
        volumeSeek = findViewById(R.id.seekVolume);
        durationSeek = findViewById(R.id.seekDuration);
        sizeSeek = findViewById(R.id.seekSize);
        backgroundSeek = findViewById(R.id.seekBackground);
        soundSpinner = findViewById(R.id.spinnerSound);
        positionSpinner = findViewById(R.id.spinnerPosition);
        processingSpinner = findViewById(R.id.spinnerProcessing);
        eventSettingsBox = findViewById(R.id.eventSettingsBox);
        keywordBox = findViewById(R.id.keywordBox);
        localEventList = findViewById(R.id.localEventList);
        discordEventList = findViewById(R.id.discordEventList);

        dpsOverlayButton = findViewById(R.id.buttonDpsOverlay);
        minimapButton = findViewById(R.id.buttonMinimapOverlay);
        buffOverlayStateText = findViewById(R.id.textBuffOverlayState);

        // The controls that need the game data: they stay off until it has loaded.
        gatedControls = new View[]{captureButton, statsButton, findViewById(R.id.buttonTimer2m),
                findViewById(R.id.buttonStatsReset), partyShareButton, dpsOverlayButton,
                findViewById(R.id.buttonDpsSettings), findViewById(R.id.buttonBuffOverlaySettings),
                minimapButton, findViewById(R.id.buttonMinimapSettings)};

        userTargetAdapter = spinnerAdapter(userTargetLabels);
        userTargetSpinner.setAdapter(userTargetAdapter);
        monsterTargetAdapter = spinnerAdapter(monsterTargetLabels);
        ((Spinner) findViewById(R.id.spinnerMonsterTarget)).setAdapter(monsterTargetAdapter);
        ArrayList<String> soundLabels = new ArrayList<>();
        for (String sound : soundChoices) {
            soundLabels.add(Prefs.soundTypeLabel(sound));
        }
        soundSpinner.setAdapter(spinnerAdapter(soundLabels));
        ArrayList<String> positionLabels = new ArrayList<>();
        for (String position : anchorNames) {
            positionLabels.add(Prefs.positionLabel(position));
        }
        positionSpinner.setAdapter(spinnerAdapter(positionLabels));
        ArrayList<String> conditionLabels = new ArrayList<>();
        for (String condition : processingModeOptions) {
            conditionLabels.add(Prefs.targetLabel(condition));
        }
        processingSpinner.setAdapter(spinnerAdapter(conditionLabels));
    }

    private void attachListeners() {
        for (int action = 0; action < MENU_VIEWS.length; action++) {
            findViewById(MENU_VIEWS[action]).setOnClickListener(new MainMenuClickListener(this, action));
        }
        for (int action = 0; action < MENU2_VIEWS.length; action++) {
            findViewById(MENU2_VIEWS[action]).setOnClickListener(new MainMenuClickListener2(this, action));
        }
        for (int kind = 0; kind < SLIDER_VIEWS.length; kind++) {
            ((SeekBar) findViewById(SLIDER_VIEWS[kind])).setOnSeekBarChangeListener(new NotificationSliderListener(this, kind));
        }
        userTargetSpinner.setOnItemSelectedListener(new SpinnerListener(0, this));
        soundSpinner.setOnItemSelectedListener(new SpinnerListener(1, this));
        positionSpinner.setOnItemSelectedListener(new SpinnerListener(2, this));
        processingSpinner.setOnItemSelectedListener(new SpinnerListener(3, this));
        mainScrollView.setOnTouchListener(new PullToRefreshTouchListener(this));
        // Labels and stored codes of the server regions, position by position.
        findViewById(R.id.buttonRegion).setOnClickListener(new OptionSwitchClickListener(this,
                new String[]{"KR", "TW", "JP"}, new String[]{"kr", "tw", "jp"}, 3));
        findViewById(R.id.buttonExit).setOnClickListener(view -> onDialogDismissed());
    }

    private ArrayAdapter spinnerAdapter(List<String> labels) {
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_lay_spinner, labels);
        adapter.setDropDownViewResource(R.layout.item_lay_spinner_dropdown);
        return adapter;
    }

    // Shows the loading overlay and loads the game data in the background (MainActivityTask mode
    // 1, which reports through PostedJob kinds 2 and 3). Data already loaded by an
    // earlier start of this screen, such as before a theme change, is used as it is.
    private void startLoading() {
        boolean loaded;
        synchronized (GameDataLoader.lock) {
            loaded = GameDataLoader.loaded;
        }
        if (loaded) {
            codeLoaded = true;
            ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
            loadingOverlay = null;
            loadingText = null;
            setControlsEnabled(true);
            return;
        }
        codeLoading = true;
        codeLoaded = false;
        setControlsEnabled(false);
        loadingText.setText(UiStrings.lookup("코드와 설정을 불러오는 중입니다."));
        showStatusMessage(UiStrings.lookup("코드 불러오는 중..."));
        new Thread(new MainActivityTask(this, 1)).start();
    }

    // Checks the stored session with the server. A session the server still accepts is applied
    // silently; a refused one is dropped (MainActivityTask mode 0); an unreachable server only
    // reports the failure and keeps the stored session for the next start.
    private void restoreSession() {
        String token = getSharedPreferences(RegionConfig.regionSuffix(SESSION_PREFS), 0).getString("session_token", "");
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        accountBusy = true;
        updateGoogleLoginView();
        new Thread(() -> {
            try {
                SessionInfo restored = AppDataUtils.restoreSession(token);
                AppDataUtils.saveSession(this, restored);
                runOnUiThread(new LoginCompleteTask(this, restored, 0));
            } catch (IOException e) {
                runOnUiThread(new PostedJob(this, 6, e));
            } catch (Throwable refused) {
                runOnUiThread(new MainActivityTask(this, 0));
            }
        }).start();
    }

    // Finishes a browser sign-in: the return address carries the code and the state that
    // startGoogleLogin stored; the code is exchanged for a session in the background.
    private void handleLoginIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !LOGIN_SCHEME.equals(data.getScheme()) || !LOGIN_HOST.equals(data.getHost())) {
            return;
        }
        // Handled once: a rebuilt screen (theme change) must not sign in again with the same code.
        intent.setData(null);
        SharedPreferences prefs = getSharedPreferences(RegionConfig.regionSuffix(SESSION_PREFS), 0);
        String expected = prefs.getString("pending_state", "");
        String state = data.getQueryParameter("state");
        if (expected == null || expected.isEmpty() || !expected.equals(state)) {
            showMessage(UiStrings.lookup("로그인 상태값이 맞지 않습니다"));
            return;
        }
        prefs.edit().remove("pending_state").apply();
        String code = data.getQueryParameter("code");
        if (code == null || code.trim().isEmpty()) {
            showMessage(UiStrings.lookup("로그인 코드가 없습니다"));
            return;
        }
        accountBusy = true;
        updateGoogleLoginView();
        new Thread(() -> {
            try {
                SessionInfo signedIn = AppDataUtils.exchangeSessionCode(code.trim());
                AppDataUtils.saveSession(this, signedIn);
                runOnUiThread(new LoginCompleteTask(this, signedIn, 1));
            } catch (Throwable failure) {
                runOnUiThread(new PostedJob(this, 6, failure));
            }
        }).start();
    }

    // ---- Messages ----

    /** Shows text in the status line and as a short toast. */
    public void showMessage(String text) {
        statusLine.setText(text);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows text as a short toast. */
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows text in the status line at the top of the screen. */
    public void showStatusMessage(String text) {
        statusLine.setText(text);
    }

    // ---- Redrawing ----

    /**
     * Redraws every control from the state fields and the stored settings: the capture, stats,
     * party share and overlay buttons, the battle record buttons, and the notification switches,
     * sliders and spinners.
     */
    public void refreshViews() {
        snapshotAvailable = captureActive;
        captureButton.setText(UiStrings.lookup(captureActive ? "캡쳐 중지" : "캡쳐 시작"));
        captureStateText.setText(UiStrings.lookup(captureActive ? "캡처 진행중" : "캡처 대기중"));
        statsButton.setText(UiStrings.lookup(statsActive ? "통계 중지" : "통계 시작"));
        partyShareButton.setText(UiStrings.lookup(partyShareEnabled ? "파티 공유 끄기" : "파티 공유 켜기"));
        dpsOverlayButton.setText(UiStrings.lookup(dpsOverlayShown ? "DPS 끄기" : "DPS 켜기"));
        minimapButton.setText(UiStrings.lookup(minimapOverlayShown ? "미니맵 끄기" : "미니맵 켜기"));
        buffOverlayStateText.setText(UiStrings.lookup(buffOverlayEnabled ? "버프창 켜짐" : "버프창 꺼짐"));
        dpsSnapshotSaveButton.setEnabled(snapshotAvailable && !snapshotBusy);
        dpsSnapshotUploadButton.setEnabled(snapshotAvailable && !snapshotBusy);

        SharedPreferences prefs = Prefs.getPrefs(this);
        notificationToggleSwitch.setChecked(prefs.getBoolean("enabled", true));
        notificationDiscordToggleSwitch.setChecked(prefs.getBoolean("discord_enabled", false));
        notificationEventDisplaySwitch.setChecked(prefs.getBoolean("use_per_event_display_sound", false));
        // Each slider starts at 0, so the offsets of NotificationSliderListener map it onto the
        // setting's range. A slider the user is dragging is left alone.
        if (!textOpacitySeek.isPressed()) {
            int textOpacity = Prefs.getDefaultTextOpacity(this);
            textOpacitySeek.setProgress(textOpacity - 15);
            notificationTextOpacityValueText.setText(textOpacity + "%");
        }
        if (!volumeSeek.isPressed()) {
            int volume = Prefs.getDefaultVolume(this);
            volumeSeek.setProgress(volume);
            notificationVolumeValueText.setText(volume + "%");
        }
        if (!durationSeek.isPressed()) {
            int duration = Prefs.getDurationSeconds(this);
            durationSeek.setProgress(duration - 2);
            notificationDurationValueText.setText(UiStrings.format("{0}초", duration));
        }
        if (!sizeSeek.isPressed()) {
            int size = Prefs.getDefaultSizePercent(this);
            sizeSeek.setProgress(size - 70);
            notificationSizeValueText.setText(size + "%");
        }
        if (!backgroundSeek.isPressed()) {
            int background = Prefs.getBackgroundOpacity(this);
            backgroundSeek.setProgress(background - 15);
            notificationBackgroundOpacityValueText.setText(background + "%");
        }
        selectQuietly(soundSpinner, soundChoices.indexOf(Prefs.getDefaultSoundType(this)));
        selectQuietly(positionSpinner, anchorNames.indexOf(Prefs.getDefaultPosition(this)));
        selectQuietly(processingSpinner, processingModeOptions.indexOf(Prefs.normalizeTargetType(prefs.getString("processing_condition", "table"))));
        String customUri = prefs.getString("custom_sound_uri", "");
        boolean noCustomSound = customUri == null || customUri.trim().isEmpty();
        notificationCustomSoundStatusText.setText(UiStrings.lookup(noCustomSound ? "커스텀 파일 없음" : "파일 선택됨"));
    }

    // Moves a settings spinner without it reporting a choice: a spinner with no listener at the
    // moment of the change queues no selection event, and updatingSettingSpinners covers the change as well.
    // The first call also records the start position, so the first layout reports nothing.
    private void selectQuietly(Spinner spinner, int position) {
        if (position < 0) {
            return;
        }
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        updatingSettingSpinners = true;
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(position, false);
        spinner.setOnItemSelectedListener(listener);
        updatingSettingSpinners = false;
    }

    /** Turns the controls that need the game data on or off. */
    public void setControlsEnabled(boolean enabled) {
        for (View control : gatedControls) {
            control.setEnabled(enabled);
        }
    }

    /** Shows or hides the combat tab's skill table (skillSectionCollapsed) and buff stats (buffSectionCollapsed). */
    public void updateSectionViews() {
        skillSection.setVisibility(skillSectionCollapsed ? View.GONE : View.VISIBLE);
        skillSectionHeader.setText(UiStrings.lookup("스킬 통계") + " · " + UiStrings.lookup(skillSectionCollapsed ? "펼치기" : "접기"));
        buffStatsSection.setVisibility(buffSectionCollapsed ? View.GONE : View.VISIBLE);
        buffStatsHeader.setText(UiStrings.lookup("버프 통계") + " · " + UiStrings.lookup(buffSectionCollapsed ? "펼치기" : "접기"));
    }

    /** dp to whole pixels on this screen. */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** A bold title for a group of controls in a dialog or page. */
    public TextView createSectionLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(14.0f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(getColor(R.color.lay_text));
        label.setPadding(0, dpToPx(12), 0, dpToPx(4));
        return label;
    }

    /** Colours a switch's thumb and track with the accent colour when it is on. */
    public void applySwitchTint(SwitchCompat toggle) {
        int[][] states = {{android.R.attr.state_checked}, {}};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{getColor(R.color.lay_accent), getColor(R.color.lay_overlay_muted)}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{getColor(R.color.lay_accent), getColor(R.color.lay_overlay_muted)}));
    }

    // ---- Navigation ----

    /**
     * Shows one tab and scrolls to the top. The account tab also refreshes the sign-in view and
     * loads the homework; the notification tab redraws its sub-page.
     */
    public void showScreen(MainTab tab) {
        currentTab = tab;
        for (int i = 0; i < PAGE_VIEWS.length; i++) {
            findViewById(PAGE_VIEWS[i]).setVisibility(i == tab.ordinal() ? View.VISIBLE : View.GONE);
            findViewById(TAB_VIEWS[i]).setSelected(i == tab.ordinal());
        }
        if (tab == MainTab.ACCOUNT) {
            updateGoogleLoginView();
            if (session != null) {
                refreshHomework(false);
            } else {
                showHomework(null);
            }
        } else if (tab == MainTab.NOTIFICATION) {
            showNotificationPage(notificationPage);
        }
        mainScrollView.post(new MainActivityTask(this, 3));
    }

    /** Shows one notification sub-page and draws its rows. */
    public void showNotificationPage(LogTopic topic) {
        notificationPage = topic;
        for (int i = 0; i < NOTIFICATION_PAGE_VIEWS.length; i++) {
            findViewById(NOTIFICATION_PAGE_VIEWS[i]).setVisibility(i == topic.ordinal() ? View.VISIBLE : View.GONE);
            findViewById(NOTIFICATION_BUTTON_VIEWS[i]).setSelected(i == topic.ordinal());
        }
        if (topic == LogTopic.GENERAL) {
            renderEventSwitches(localEventList, false);
        } else if (topic == LogTopic.DISPLAY_SOUND) {
            buildEventSettings();
        } else if (topic == LogTopic.KEYWORD) {
            buildKeywordEditor();
        } else if (topic == LogTopic.DISCORD) {
            renderEventSwitches(discordEventList, true);
        }
        refreshViews();
    }

    // One switch per alert event: whether it shows on this device, or whether it goes to Discord.
    private void renderEventSwitches(LinearLayout box, boolean discord) {
        box.removeAllViews();
        for (Object item : Prefs.eventTypes) {
            String key = (String) item;
            if (discord) {
                SwitchCompat toggle = addToggleSwitch(this, box, Prefs.eventLabel(key),
                        Prefs.getPrefs(this).getBoolean("discord_" + Prefs.normalizeKey(key), true));
                toggle.setOnClickListener(new ModeClickListener(new OptionApplyFunction(this, key, 5), 0, toggle));
            } else {
                SwitchCompat toggle = addToggleSwitch(this, box, Prefs.eventLabel(key), Prefs.isLocalEnabled(this, key));
                toggle.setOnClickListener(new OptionSwitchClickListener(toggle, this, key, 2));
            }
        }
    }

    // ---- Capture service ----

    /** Sends an action (com.m1i.lli.action.*) to the capture service. */
    public void sendServiceAction(String action) {
        startService(new Intent(this, CaptureService.class).setAction(action));
    }

    // ---- Live DPS panel and skill table ----

    /** Sorts the skill table by column and redraws it. */
    public void setSortKey(StatColumn column) {
        sortKey = column;
        for (int i = 0; i < COLUMN_VIEWS.length; i++) {
            ((TextView) findViewById(COLUMN_VIEWS[i])).setTypeface(i == column.ordinal() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        showSkills(skillRows, skillTotalDamage, skillElapsedMs);
    }

    /**
     * Draws the skill table: one row per SkillRow, sorted by sortKey, with the contribution to
     * totalDamage and the four rates; a row click opens its detail dialog.
     */
    public void showSkills(List rows, long totalDamage, long elapsedMs) {
        skillTable.removeAllViews();
        if (rows.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("-");
            skillTable.addView(empty);
            return;
        }
        ArrayList sorted = new ArrayList(rows);
        sorted.sort(new ItemComparator(this, totalDamage, 0));
        for (Object item : sorted) {
            SkillRow row = (SkillRow) item;
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(0, dpToPx(4), 0, dpToPx(4));
            addCell(line, row.name, 2, Gravity.START);
            addCell(line, formatPercent(ratioPercent(row.totalDamage, totalDamage)), 1, Gravity.END);
            addCell(line, row.isDot ? "-" : formatPercent(ratioPercent(row.critCount, row.hitCount)), 1, Gravity.END);
            addCell(line, row.isDot ? "-" : formatPercent(ratioPercent(row.addCount, row.hitCount)), 1, Gravity.END);
            addCell(line, row.isDot ? "-" : formatPercent(ratioPercent(row.powerCount, row.hitCount)), 1, Gravity.END);
            addCell(line, row.isDot ? "-" : formatPercent(ratioPercent(row.fastCount, row.hitCount)), 1, Gravity.END);
            line.setOnClickListener(new StatsDetailClickListener(this, row, totalDamage, elapsedMs));
            skillTable.addView(line);
        }
    }

    private void addCell(LinearLayout line, String text, float weight, int gravity) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setTextSize(12.0f);
        cell.setGravity(gravity);
        cell.setSingleLine(true);
        line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }

    /**
     * Records the chosen user target, and tells the running capture service when it has changed,
     * so the panel shows that target's damage.
     */
    public void selectUserTarget(long targetId) {
        boolean changed = reportedTargetId != targetId;
        reportedTargetId = targetId;
        if (changed && captureActive) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("com.m1i.lli.action.USER_TARGET_SET")
                    .putExtra("user_target_id", targetId));
        }
    }

    /** Shows the server, character, map and session the service reports ("-" when empty). */
    public void updateSelfIdentity(String server, String name, String map, String sessionName) {
        selfServerText.setText(server.trim().isEmpty() ? "-" : server);
        characterNameText.setText(name.trim().isEmpty() ? "-" : name);
        selfMapText.setText(map.trim().isEmpty() ? "-" : map);
        selfSessionText.setText(sessionName.trim().isEmpty() ? "-" : sessionName);
    }

    // ---- Number formatting ----

    /** part as a percentage of whole; 0 when whole is 0 or less. */
    public static double ratioPercent(long part, long whole) {
        return whole <= 0L ? 0.0d : part * 100.0d / whole;
    }

    /** A percentage with one decimal, such as "12.5%". */
    public static String formatPercent(double percent) {
        return String.format(Locale.US, "%.1f%%", percent);
    }

    /** A percentage in tenths, the value of a rate bar (0..1000). */
    public static int toTenths(double percent) {
        return (int) Math.round(percent * 10.0d);
    }

    /** A short number: hundred-millions (억) and ten-thousands (만) with one decimal, else whole. */
    public static String formatCompact(double value) {
        if (Math.abs(value) >= 100_000_000.0d) {
            return String.format(Locale.US, UiStrings.lookup("%.1f억"), value / 100_000_000.0d);
        }
        if (Math.abs(value) >= 10_000.0d) {
            return String.format(Locale.US, UiStrings.lookup("%.1f만"), value / 10_000.0d);
        }
        return String.valueOf(Math.round(value));
    }

    /** A whole number with thousands separators, such as "1,234,567". */
    public static String formatWithCommas(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /** A skill's label: its name (its id when the name is blank), marked when it is a DoT. */
    public static String formatSkillName(String name, long skillId, boolean isDot) {
        String label = name == null || name.trim().isEmpty() ? String.valueOf(skillId) : name;
        return isDot ? UiStrings.format("{0} (도트)", label) : label;
    }

    /** The first non-blank string under any of keys, or "". */
    public static String firstString(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            if (!value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    // ---- Dialog rows ----

    /** Adds a labelled switch to box and returns it. */
    public static SwitchCompat addToggleSwitch(MainActivity activity, LinearLayout box, String label, boolean checked) {
        SwitchCompat toggle = new SwitchCompat(activity);
        toggle.setText(label);
        toggle.setChecked(checked);
        toggle.setTextColor(activity.getColor(R.color.lay_text));
        activity.applySwitchTint(toggle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.dpToPx(8);
        box.addView(toggle, params);
        return toggle;
    }

    /** Adds a switch showing the stored boolean key of prefs (def when unset) and returns it. */
    public static SwitchCompat addPrefSwitch(MainActivity activity, SharedPreferences prefs, LinearLayout box, String label, String key, boolean def) {
        return addToggleSwitch(activity, box, label, prefs.getBoolean(key, def));
    }

    /** Adds a labelled check box to box and returns it. */
    public static CheckBox addCheckBox(MainActivity activity, LinearLayout box, String label, boolean checked) {
        CheckBox check = new CheckBox(activity);
        check.setText(label);
        check.setChecked(checked);
        check.setTextColor(activity.getColor(R.color.lay_text));
        box.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return check;
    }

    /**
     * Adds a 10..100% slider under a "label: N%" text and returns the bar, whose progress is the
     * percentage minus 10.
     */
    public static SeekBar addPercentSlider(MainActivity activity, LinearLayout box, String label, int percent) {
        int value = Math.max(10, Math.min(100, percent));
        TextView text = new TextView(activity);
        text.setText(label + ": " + value + "%");
        SeekBar bar = addSliderRow(activity, box, text, 90, value - 10);
        bar.setOnSeekBarChangeListener(new SeekBarLabelListener(text, label, 0));
        return bar;
    }

    /**
     * Adds a min..max slider under a "label: value unit" text and returns both; the bar's
     * progress is the value minus min.
     */
    public static Pair addLevelSlider(MainActivity activity, LinearLayout box, String label, int min, int max, int value, String unit) {
        TextView text = new TextView(activity);
        text.setText(label + ": " + value + unit);
        SeekBar bar = addSliderRow(activity, box, text, max - min, value - min);
        bar.setOnSeekBarChangeListener(new LabeledSeekBarListener(text, label, min, unit));
        return new Pair(text, bar);
    }

    // Adds text as a small label and under it a tinted 0..max bar at progress; returns the bar.
    private static SeekBar addSliderRow(MainActivity activity, LinearLayout box, TextView text, int max, int progress) {
        text.setTextSize(12.0f);
        text.setTextColor(activity.getColor(R.color.lay_text));
        text.setPadding(0, activity.dpToPx(8), 0, 0);
        box.addView(text);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max);
        bar.setProgress(progress);
        tintSeekBar(activity, bar);
        box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private static void tintSeekBar(MainActivity activity, SeekBar bar) {
        bar.setProgressTintList(ColorStateList.valueOf(activity.getColor(R.color.lay_accent)));
        bar.setThumbTintList(ColorStateList.valueOf(activity.getColor(R.color.lay_accent)));
    }

    /**
     * Enables the items-per-row slider for the vertical buff layout (spinner position 0) and the
     * cell width and row count sliders for the horizontal one.
     */
    public static void updateSliderEnabled(Spinner layoutSpinner, TextView itemsLabel, SeekBar itemsBar,
            TextView widthLabel, SeekBar widthBar, TextView rowsLabel, SeekBar rowsBar) {
        boolean horizontal = layoutSpinner.getSelectedItemPosition() == 1;
        itemsLabel.setEnabled(!horizontal);
        itemsBar.setEnabled(!horizontal);
        widthLabel.setEnabled(horizontal);
        widthBar.setEnabled(horizontal);
        rowsLabel.setEnabled(horizontal);
        rowsBar.setEnabled(horizontal);
    }

    // ---- Buff monitor ----

    /**
     * Stores the buff monitor rows and draws them with a summary; a row click opens its register
     * or edit dialog.
     */
    public void showBuffList(List rows) {
        ArrayList copy = new ArrayList(rows);
        buffs.clear();
        buffs.addAll(copy);
        buffListBox.removeAllViews();
        int active = 0;
        int cooldown = 0;
        int registered = 0;
        for (Object item : copy) {
            BuffMonitorRow row = (BuffMonitorRow) item;
            active += row.isActive ? 1 : 0;
            cooldown += row.isCooldown ? 1 : 0;
            registered += row.registered ? 1 : 0;
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.VERTICAL);
            line.setPadding(0, dpToPx(6), 0, dpToPx(6));
            TextView title = new TextView(this);
            String character = row.characterName == null || row.characterName.trim().isEmpty() ? "" : " / " + row.characterName;
            title.setText(row.name + character + " · " + UiStrings.lookup(row.registered ? "등록됨" : "미등록"));
            line.addView(title);
            TextView detail = new TextView(this);
            detail.setText((row.stackText + " " + row.stackCountText).trim() + "  " + row.remainingText);
            detail.setTextSize(12.0f);
            line.addView(detail);
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            bar.setProgress((int) Math.round(row.progress * 1000.0d));
            bar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(row.colorHex)));
            line.addView(bar);
            line.setOnClickListener(new ModeClickListener(this, 1, row));
            buffListBox.addView(line);
        }
        if (copy.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(UiStrings.lookup("감지된 버프가 없습니다."));
            buffListBox.addView(empty);
        }
        buffSummaryText.setText(UiStrings.format("버프 {0}개 활성 / 쿨타임 {1}개 / 등록 {2}개", active, cooldown, registered));
    }

    /** Opens the register or edit dialog of a buff row, with its saved entry when it has one. */
    public void handleBuffRowClick(BuffMonitorRow row) {
        ArrayList<BuffConfig> saved = AppDataUtils.loadBuffItems(this);
        String character = row.characterName == null ? "" : row.characterName.trim();
        EntityPredicate sameEntry = new EntityPredicate(0, row.buffId, AppDataUtils.normalizeLower(character));
        BuffConfig existing = null;
        for (BuffConfig item : saved) {
            if (sameEntry.test(item)) {
                existing = item;
                break;
            }
        }
        openBuffDialog(row, existing, saved, character);
    }

    /** Opens the edit dialog of a saved buff entry. */
    public void showBuffEditDialog(BuffConfig config) {
        String name = config.displayName == null || config.displayName.trim().isEmpty() ? config.buffName : config.displayName;
        BuffMonitorRow row = new BuffMonitorRow(config.buffId, name, "", "", "-", 0.0d, false, false,
                config.displayColorHex, config.order, 0L, true, config.characterName);
        openBuffDialog(row, config, AppDataUtils.loadBuffItems(this), config.characterName == null ? "" : config.characterName.trim());
    }

    // The buff register/edit dialog: display name, cooldown, cooldown start, colour and the show
    // switch. DialogShowListener puts the save (DialogSaveListener) and delete
    // (BuffDeleteClickListener) handlers on its buttons when it opens.
    private void openBuffDialog(BuffMonitorRow row, BuffConfig existing, ArrayList saved, String character) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(4));
        scroll.addView(form);
        TextView info = new TextView(this);
        info.setText(row.name + " (" + row.buffId + ")" + (character.isEmpty() ? "" : " / " + character));
        form.addView(info);

        form.addView(createSectionLabel(UiStrings.lookup("표시명")));
        EditText nameInput = new EditText(this);
        nameInput.setHint(row.name);
        nameInput.setText(existing != null ? existing.displayName : "");
        form.addView(nameInput);

        form.addView(createSectionLabel(UiStrings.lookup("쿨타임(초)")));
        EditText cooldownInput = new EditText(this);
        cooldownInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cooldownInput.setText(String.valueOf(existing != null ? existing.cooldownSeconds : 0));
        form.addView(cooldownInput);

        form.addView(createSectionLabel(UiStrings.lookup("쿨타임 시작 기준")));
        List<String> modes = Arrays.asList("immediate", "after_buff_end");
        Spinner modeSpinner = new Spinner(this);
        modeSpinner.setAdapter(spinnerAdapter(Arrays.asList(UiStrings.lookup("버프 시작 즉시"), UiStrings.lookup("버프 종료 후"))));
        modeSpinner.setSelection(existing != null && "after_buff_end".equals(existing.cooldownStartMode) ? 1 : 0, false);
        form.addView(modeSpinner);

        form.addView(createSectionLabel(UiStrings.lookup("색상(#RRGGBB)")));
        EditText colorInput = new EditText(this);
        colorInput.setText(existing != null ? existing.displayColorHex : row.colorHex);
        form.addView(colorInput);

        SwitchCompat shownSwitch = addToggleSwitch(this, form, UiStrings.lookup("표시"), existing == null || existing.enabled);

        ConfigDialog dialog = new ConfigDialog(this);
        dialog.setTitle(UiStrings.lookup("버프 등록"));
        dialog.setView(scroll);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, UiStrings.lookup("저장"), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, UiStrings.lookup("삭제"), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, UiStrings.lookup("취소"), (DialogInterface.OnClickListener) null);
        dialog.setOnShowListener(new DialogShowListener(nameInput, cooldownInput, colorInput, modeSpinner, shownSwitch,
                this, dialog, character, saved, modes, row, existing));
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
        buffEditDialog = dialog;
        dialog.show();
    }

    /**
     * Draws the saved buff entries in order, each with a move-up button (all but the first) and a
     * move-down button (all but the last).
     */
    public static void renderMoveList(LinearLayout box, ArrayList<BuffConfig> items, MainActivity activity) {
        box.removeAllViews();
        if (items.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(UiStrings.lookup("등록된 버프가 없습니다."));
            box.addView(empty);
            return;
        }
        int last = items.size() - 1;
        for (int i = 0; i <= last; i++) {
            BuffConfig item = items.get(i);
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(activity);
            String name = item.displayName == null || item.displayName.trim().isEmpty() ? item.buffName : item.displayName;
            String character = item.characterName == null || item.characterName.trim().isEmpty() ? "" : " / " + item.characterName;
            label.setText(name + character);
            label.setTextColor(activity.getColor(R.color.lay_text));
            line.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            if (i >= 1) {
                Button up = new Button(activity);
                up.setText("▲");
                up.setOnClickListener(new ListItemMoveListener(items, i, box, activity, 0));
                line.addView(up);
            }
            if (i < last) {
                Button down = new Button(activity);
                down.setText("▼");
                down.setOnClickListener(new ListItemMoveListener(items, i, box, activity, 1));
                line.addView(down);
            }
            box.addView(line);
        }
    }

    // ---- Notification settings ----

    /**
     * Builds the per-event settings on the display/sound page for the event in displayEventKey: the
     * event picker, the use-global switch and, for an event with its own settings, its sliders,
     * position, sound, custom file, test and reset controls.
     */
    public void buildEventSettings() {
        LinearLayout box = eventSettingsBox;
        box.removeAllViews();
        List eventKeys = Prefs.eventTypes;
        if (displayEventKey == null || !eventKeys.contains(displayEventKey)) {
            displayEventKey = (String) eventKeys.get(0);
        }
        String key = displayEventKey;

        box.addView(createSectionLabel(UiStrings.lookup("알림 종류")));
        ArrayList<String> eventLabels = new ArrayList<>();
        for (Object eventKey : eventKeys) {
            eventLabels.add(Prefs.eventLabel((String) eventKey));
        }
        Spinner eventSpinner = new Spinner(this);
        eventSpinner.setAdapter(spinnerAdapter(eventLabels));
        eventSpinner.setSelection(eventKeys.indexOf(key), false);
        eventSpinner.setOnItemSelectedListener(new SettingSpinnerListener(this, eventKeys));
        box.addView(eventSpinner);

        boolean useGlobal = Prefs.isEventUseGlobal(this, key);
        SwitchCompat globalSwitch = addToggleSwitch(this, box, UiStrings.lookup("전역 옵션 사용"), useGlobal);
        globalSwitch.setOnClickListener(new OptionSwitchClickListener(globalSwitch, this, key, 1));
        TextView help = new TextView(this);
        help.setText(UiStrings.lookup(useGlobal
                ? "전역 옵션 사용을 끄면 이 알림에만 아래 표시/소리 설정이 적용됩니다."
                : "이 알림은 아래 개별 표시/소리 설정을 사용합니다."));
        help.setTextSize(12.0f);
        box.addView(help);
        if (useGlobal) {
            return;
        }

        addEventSlider(box, key, UiStrings.lookup("표시 시간(초)"), 2, 10, Prefs.getEventDurationSeconds(this, key), 1, "{0}초");
        addEventSlider(box, key, UiStrings.lookup("알림 크기"), 70, 160, Prefs.getEventSizePercent(this, key), 2, "{0}%");
        addEventSlider(box, key, UiStrings.lookup("배경 투명도"), 15, 100, Prefs.getEventBackgroundOpacity(this, key), 3, "{0}%");
        addEventSlider(box, key, UiStrings.lookup("글자 투명도"), 15, 100, Prefs.getEventTextOpacity(this, key), 4, "{0}%");

        box.addView(createSectionLabel(UiStrings.lookup("표시 위치")));
        ArrayList<String> positionLabels = new ArrayList<>();
        for (String position : anchorNames) {
            positionLabels.add(Prefs.positionLabel(position));
        }
        Spinner positionChoice = new Spinner(this);
        positionChoice.setAdapter(spinnerAdapter(positionLabels));
        positionChoice.setSelection(Math.max(0, anchorNames.indexOf(Prefs.getEventPosition(this, key))), false);
        positionChoice.setOnItemSelectedListener(new SettingSpinnerListener(this, key, 0));
        box.addView(positionChoice);

        SwitchCompat soundSwitch = addToggleSwitch(this, box, UiStrings.lookup("소리 재생"), Prefs.isEventSoundEnabled(this, key));
        soundSwitch.setOnClickListener(new OptionSwitchClickListener(soundSwitch, this, key, 0));
        box.addView(createSectionLabel(UiStrings.lookup("알림 소리")));
        ArrayList<String> soundLabels = new ArrayList<>();
        for (String sound : soundChoices) {
            soundLabels.add(Prefs.soundTypeLabel(sound));
        }
        Spinner soundChoice = new Spinner(this);
        soundChoice.setAdapter(spinnerAdapter(soundLabels));
        soundChoice.setSelection(Math.max(0, soundChoices.indexOf(Prefs.getEventSoundType(this, key))), false);
        soundChoice.setOnItemSelectedListener(new SettingSpinnerListener(this, key, 1));
        box.addView(soundChoice);
        addEventSlider(box, key, UiStrings.lookup("소리 볼륨"), 0, 100, Prefs.getEventVolume(this, key), 0, "{0}%");

        box.addView(createSectionLabel(UiStrings.lookup("커스텀 소리 파일")));
        String ownUri = Prefs.getPrefs(this).getString("event_custom_sound_uri_" + Prefs.normalizeKey(key), "");
        String globalUri = Prefs.getPrefs(this).getString("custom_sound_uri", "");
        TextView fileState = new TextView(this);
        fileState.setText(UiStrings.lookup(ownUri != null && !ownUri.trim().isEmpty() ? "이 항목 커스텀 파일 선택됨"
                : globalUri != null && !globalUri.trim().isEmpty() ? "공통 커스텀 파일 사용 가능" : "커스텀 파일 없음"));
        box.addView(fileState);
        addButton(box, UiStrings.lookup("커스텀 파일 선택"), new OptionClickListener(this, key, 2));
        addButton(box, UiStrings.lookup("테스트"), new OptionClickListener(this, key, 1));
        addButton(box, UiStrings.lookup("전역 옵션으로 초기화"), new OptionClickListener(this, key, 0));
    }

    // A slider of one per-event number: the title, the value text and a bar over min..max whose
    // release stores the value with OptionApplyFunction of the given kind.
    private void addEventSlider(LinearLayout box, String key, String title, int min, int max, int value, int kind, String pattern) {
        box.addView(createSectionLabel(title));
        TextView valueText = new TextView(this);
        Function1 formatter = number -> UiStrings.format(pattern, number);
        valueText.setText((CharSequence) formatter.invoke(value));
        box.addView(valueText);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        tintSeekBar(this, bar);
        bar.setOnSeekBarChangeListener(new SliderValueListener(valueText, formatter, min, max,
                new OptionApplyFunction(this, key, kind), this, title));
        box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private Button addButton(LinearLayout box, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        box.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    // ---- Keyword alerts ----

    // The keyword page: the keyword, its chat channels and (for world chat) target servers, the
    // add/edit and delete buttons, and the saved rules, whose click loads a rule into the form.
    private void buildKeywordEditor() {
        LinearLayout box = keywordBox;
        box.removeAllViews();
        EditText keywordField = new EditText(this);
        keywordField.setHint(UiStrings.lookup("키워드를 입력"));
        keywordField.setSingleLine(true);
        box.addView(keywordField);

        box.addView(createSectionLabel(UiStrings.lookup("대상 채팅")));
        // Each channel is a pair of its stored key and its label.
        List channelItems = Arrays.asList(
                new Pair("normal", UiStrings.lookup("일반")),
                new Pair("world", UiStrings.lookup("월드")),
                new Pair("region", UiStrings.lookup("지역")),
                new Pair("guild", UiStrings.lookup("길드")));
        ArrayList channelChecks = new ArrayList();
        for (Object item : channelItems) {
            Pair channel = (Pair) item;
            channelChecks.add(addCheckBox(this, box, (String) channel.getSecond(), "normal".equals(channel.getFirst())));
        }
        TextView targetLabel = createSectionLabel(UiStrings.lookup("대상 서버"));
        box.addView(targetLabel);
        LinearLayout targetBox = new LinearLayout(this);
        targetBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(targetBox);
        List targetServers = RegionConfig.currentItems();
        ArrayList targetChecks = new ArrayList();
        for (Object server : targetServers) {
            targetChecks.add(addCheckBox(this, targetBox, (String) server, false));
        }
        for (Object check : channelChecks) {
            ((CheckBox) check).setOnCheckedChangeListener(new ToggleRefreshListener(targetLabel, targetBox, channelItems, channelChecks));
        }
        updateWorldVisibility(targetLabel, targetBox, channelItems, channelChecks);

        ArrayList rules = loadKeywordRules(this);
        Ref.IntRef selection = new Ref.IntRef();
        selection.element = -1;
        LinearLayout listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button save = new Button(this);
        save.setText(UiStrings.lookup("추가/수정"));
        save.setOnClickListener(new KeywordActionListener(keywordField, this, selection, rules, channelItems, channelChecks,
                targetServers, targetChecks, targetLabel, targetBox, listBox));
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        Button delete = new Button(this);
        delete.setText(UiStrings.lookup("선택 삭제"));
        // The delete constructor takes the target boxes before the channel boxes.
        delete.setOnClickListener(new KeywordActionListener(selection, rules, keywordField, targetChecks, channelChecks,
                channelItems, targetLabel, targetBox, listBox, this, targetServers));
        buttons.addView(delete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        box.addView(buttons);

        box.addView(createSectionLabel(UiStrings.lookup("등록된 키워드")));
        box.addView(listBox);
        renderKeywordList(keywordField, this, selection, rules, channelItems, channelChecks, targetServers, targetChecks,
                targetLabel, listBox, targetBox);
    }

    /**
     * Loads a rule into the keyword form: its keyword, its channels (world also ticks for
     * "server") and its target servers (ignoring case), then shows or hides the server part.
     */
    public static void bindKeywordForm(EditText keywordField, List channelItems, List targetServers, ArrayList channelChecks,
            ArrayList targetChecks, TextView targetLabel, LinearLayout targetBox, KeywordRuleDraft rule) {
        keywordField.setText(rule.keyword);
        // The draft's targets hold its channels and its servers the target servers.
        for (int i = 0; i < channelChecks.size(); i++) {
            String channel = (String) ((Pair) channelItems.get(i)).getFirst();
            boolean ticked = rule.targets.contains(channel) || "world".equals(channel) && rule.targets.contains("server");
            ((CheckBox) channelChecks.get(i)).setChecked(ticked);
        }
        LinkedHashSet<String> servers = new LinkedHashSet<>();
        for (Object server : rule.servers) {
            servers.add(((String) server).toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < targetChecks.size(); i++) {
            ((CheckBox) targetChecks.get(i)).setChecked(servers.contains(((String) targetServers.get(i)).toLowerCase(Locale.ROOT)));
        }
        updateWorldVisibility(targetLabel, targetBox, channelItems, channelChecks);
    }

    /**
     * Draws the saved keyword rules, the selected one (selection.element) in bold; a click
     * selects a rule and loads it into the form through ItemSearchClickListener.
     */
    public static void renderKeywordList(EditText keywordField, MainActivity activity, Ref.IntRef selection, ArrayList rules,
            List channelItems, ArrayList channelChecks, List targetServers, ArrayList targetChecks, TextView targetLabel,
            LinearLayout listBox, LinearLayout targetBox) {
        listBox.removeAllViews();
        if (rules.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(UiStrings.lookup("등록된 키워드 없음"));
            listBox.addView(empty);
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            KeywordRuleDraft rule = (KeywordRuleDraft) rules.get(i);
            TextView row = new TextView(activity);
            StringBuilder text = new StringBuilder(rule.keyword).append(" · ");
            text.append(String.join(", ", (Iterable<String>) rule.targets));
            if (!rule.servers.isEmpty()) {
                text.append(" · ").append(String.join(", ", (Iterable<String>) rule.servers));
            }
            row.setText(text.toString());
            row.setTypeface(i == selection.element ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            row.setPadding(0, activity.dpToPx(6), 0, activity.dpToPx(6));
            row.setOnClickListener(new ItemSearchClickListener(selection, i, rule, keywordField, channelItems, targetServers,
                    channelChecks, targetChecks, targetLabel, targetBox, listBox, rules, activity));
            listBox.addView(row);
        }
    }

    /** Shows the target server part only while the world (or server) channel is ticked. */
    public static void updateWorldVisibility(TextView targetLabel, LinearLayout targetBox, List channelItems, ArrayList channelChecks) {
        boolean world = false;
        for (int i = 0; i < channelChecks.size(); i++) {
            String channel = (String) ((Pair) channelItems.get(i)).getFirst();
            if (("world".equals(channel) || "server".equals(channel)) && ((CheckBox) channelChecks.get(i)).isChecked()) {
                world = true;
            }
        }
        targetLabel.setVisibility(world ? View.VISIBLE : View.GONE);
        targetBox.setVisibility(world ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the keyword rules to the notification preferences (keyword_rules_json, a JSON array
     * of {keyword, channels, servers}), redraws the screen and shows message.
     */
    public static void saveKeywordsAndRefresh(MainActivity activity, ArrayList rules, String message) {
        JSONArray array = new JSONArray();
        for (Object item : rules) {
            KeywordRuleDraft rule = (KeywordRuleDraft) item;
            try {
                array.put(new JSONObject()
                        .put("keyword", rule.keyword)
                        .put("channels", new JSONArray(rule.targets))
                        .put("servers", new JSONArray(rule.servers)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Prefs.getPrefs(activity).edit().putString(KEYWORD_RULES_KEY, array.toString()).apply();
        activity.refreshViews();
        activity.showMessage(message);
    }

    /**
     * The saved keyword rules, in saved order; unreadable data gives none. The capture service
     * reads them too, for the keyword alerts.
     */
    public static ArrayList loadKeywordRules(Context context) {
        ArrayList rules = new ArrayList();
        try {
            JSONArray array = new JSONArray(Prefs.getPrefs(context).getString(KEYWORD_RULES_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                rules.add(new KeywordRuleDraft(item.getString("keyword"), toSet(item.optJSONArray("channels")),
                        toSet(item.optJSONArray("servers"))));
            }
        } catch (JSONException e) {
            rules.clear();
        }
        return rules;
    }

    private static LinkedHashSet toSet(JSONArray array) {
        LinkedHashSet set = new LinkedHashSet();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }

    // ---- Account and homework ----

    /**
     * Starts the browser sign-in: stores a fresh state value and opens the sign-in page, which
     * returns to this screen with a code (handled in onNewIntent).
     */
    public void startGoogleLogin() {
        String state = UUID.randomUUID().toString();
        getSharedPreferences(RegionConfig.regionSuffix(SESSION_PREFS), 0).edit().putString("pending_state", state).apply();
        Uri page = Uri.parse(RegionConfig.baseUrl() + "/api/app/login/google").buildUpon()
                .appendQueryParameter("state", state)
                .appendQueryParameter("redirect_uri", LOGIN_REDIRECT)
                .build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
            showStatusMessage(UiStrings.lookup("브라우저에서 구글 로그인을 진행해주세요"));
        } catch (Throwable failure) {
            String message = failure.getMessage();
            showMessage(UiStrings.format("브라우저를 열 수 없습니다: {0}", message == null ? "" : message));
        }
    }

    /** Shows the signed-in account (or that sign-in is needed) on the account button and text. */
    public void updateGoogleLoginView() {
        googleLoginButton.setEnabled(!accountBusy);
        googleLoginButton.setText(UiStrings.lookup(session == null ? "구글 로그인" : "로그아웃"));
        if (accountBusy) {
            accountText.setText(UiStrings.lookup("계정 확인 중..."));
        } else if (session == null) {
            accountText.setText(UiStrings.lookup("로그인 필요"));
        } else {
            accountText.setText(session.email.isEmpty() ? session.displayName : session.displayName + " · " + session.email);
        }
        updateStudioSummary();
    }

    /** The confirm button of the "login required" dialog: starts the sign-in. */
    public void onDialogContinue() {
        startGoogleLogin();
    }

    /** The exit button: stops the capture service and ends the app. */
    public void onDialogDismissed() {
        showStatusMessage(UiStrings.lookup("앱 종료 중..."));
        mainScrollView.post(new PostedJob(this, 7, new Intent(this, CaptureService.class)));
    }

    /**
     * Draws the homework document: the characters (a click selects one, a long press offers to
     * delete it or its account) and the homework items of the selected character. root is null
     * when there is nothing to show.
     */
    public void showHomework(JSONObject root) {
        LinearLayout box = homeworkBox;
        box.removeAllViews();
        if (session == null) {
            addText(box, UiStrings.lookup("숙제도우미는 로그인 후 이용할 수 있습니다."));
            return;
        }
        if (root == null) {
            addText(box, UiStrings.lookup("숙제 데이터 없음"));
            addText(box, UiStrings.lookup("숙제 탭 진입 또는 위에서 당겨 데이터를 불러오세요."));
            return;
        }
        JSONArray characters = root.optJSONArray("characters");
        if (characters == null || characters.length() == 0) {
            addText(box, UiStrings.lookup("캐릭터 없음"));
            addText(box, UiStrings.lookup("PC나 모바일에서 캐릭터 접속 후 동기화가 필요합니다."));
            return;
        }
        box.addView(createSectionLabel(UiStrings.lookup("캐릭터 목록")));
        JSONObject selected = null;
        for (int i = 0; i < characters.length(); i++) {
            JSONObject character = characters.optJSONObject(i);
            if (character == null) {
                continue;
            }
            String key = firstString(character, "characterKey", "id");
            if (selected == null && (selectedCharacterId.isEmpty() || selectedCharacterId.equals(key))) {
                selected = character;
            }
        }
        if (selected == null) {
            selected = characters.optJSONObject(0);
        }
        for (int i = 0; i < characters.length(); i++) {
            JSONObject character = characters.optJSONObject(i);
            if (character == null) {
                continue;
            }
            String key = firstString(character, "characterKey", "id");
            String name = firstString(character, "name", "Name", "nickname", "Nickname");
            String server = firstString(character, "serverName", "ServerName");
            TextView row = addText(box, name + (server.isEmpty() ? "" : " · " + server));
            row.setTypeface(character == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            row.setPadding(0, dpToPx(6), 0, dpToPx(6));
            row.setOnClickListener(new OptionClickListener(this, key, 3));
            row.setOnLongClickListener(new AccountLongClickListener(this, character));
        }
        box.addView(createSectionLabel(UiStrings.lookup("숙제 항목")));
        JSONArray tasks = selected != null ? selected.optJSONArray("tasks") : null;
        if (tasks == null || tasks.length() == 0) {
            addText(box, UiStrings.lookup("이 캐릭터에 표시할 숙제 항목이 없습니다."));
            return;
        }
        int done = 0;
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && task.optBoolean("done", false)) {
                done++;
            }
        }
        addText(box, UiStrings.format("남은 숙제 {0}개 / 완료 {1}개", tasks.length() - done, done));
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null) {
                addText(box, firstString(task, "name") + " · " + UiStrings.lookup(task.optBoolean("done", false) ? "완료" : "대기"));
            }
        }
    }

    private TextView addText(LinearLayout box, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        box.addView(view);
        return view;
    }

    /**
     * Reloads the homework from the server (GET /api/app/homework with the session token) in the
     * background through ServerSyncTask, unless a reload is running; force reports the outcome.
     * Without a session there is nothing to load.
     */
    public void refreshHomework(boolean force) {
        if (homeworkRefreshing) {
            return;
        }
        if (session == null) {
            showHomework(null);
            if (force) {
                showMessage(UiStrings.lookup("숙제 데이터는 로그인 후 불러올 수 있습니다"));
            }
            return;
        }
        homeworkRefreshing = true;
        if (force) {
            showStatusMessage(UiStrings.lookup("서버 숙제 데이터 갱신 중"));
        }
        String url = Uri.parse(RegionConfig.baseUrl() + "/api/app/homework").buildUpon()
                .appendQueryParameter("session_token", session.sessionToken)
                .build().toString();
        new Thread(new ServerSyncTask(url, this, force)).start();
    }

    /** Opens the homework helper web page, as the account tab's button does. */
    public void openHomeworkWeb() {
        new MainMenuClickListener2(this, 25).onClick(homeworkWebButton);
    }

    /**
     * Brings the account's server data up to date after a sign-in or a failed change: the studio
     * summary and the homework; full reports the homework reload.
     */
    public void syncStudioData(boolean full) {
        updateStudioSummary();
        refreshHomework(full);
    }

    /**
     * Shows what a studio upload would send: the character, when its data arrived, whether the
     * home layout is included and how many shared outfits are waiting; the upload button is on
     * while signed in and no upload is running.
     */
    public void updateStudioSummary() {
        String summary;
        if (session == null) {
            summary = UiStrings.lookup("구글 로그인이 필요합니다.");
        } else if (SnapshotManager.snapshotJson == null) {
            String error = SnapshotManager.errorMessage;
            summary = error == null || error.trim().isEmpty() ? UiStrings.lookup("캐릭터 정보를 먼저 받아 주세요.") : error;
        } else {
            String name = SnapshotManager.characterName == null || SnapshotManager.characterName.trim().isEmpty()
                    ? UiStrings.format("캐릭터 {0}", SnapshotManager.characterIndex + 1) : SnapshotManager.characterName;
            boolean owner = SnapshotManager.isOwner();
            int shared;
            try {
                shared = FashionItemStore.INSTANCE.getItems(SnapshotManager.accountCode).length();
            } catch (JSONException e) {
                shared = 0;
            }
            summary = UiStrings.format("{0} · 정보 수신 {1}\n패션·염색약·보유 가구 준비됨 / 마이홈 배치 {2}\n공유 받은 코디 {3}개 · 일반 채팅 !패션 받는사람닉네임",
                    name, SnapshotManager.snapshotJson.optString("observedAtUtc", "-"),
                    UiStrings.lookup(owner ? "포함" : "미수신 (마이홈 재입장 필요)"), shared);
            if (!owner) {
                summary = summary + "\n" + SnapshotManager.statusMessage;
            }
        }
        studioSummaryText.setText(summary);
        studioUploadButton.setEnabled(session != null && !studioUploading);
    }

    // ---- Battle records ----

    /** Starts a battle record save or upload in the service, showing progressText meanwhile. */
    public void startDpsSnapshotAction(String action, String progressText) {
        snapshotBusy = true;
        dpsSnapshotSaveButton.setEnabled(false);
        dpsSnapshotUploadButton.setEnabled(false);
        showStatusMessage(progressText);
        sendServiceAction(action);
    }

    /** Has the service upload the battle record saved under fileName. */
    public void reuploadDpsSnapshot(String fileName) {
        snapshotBusy = true;
        dpsSnapshotSaveButton.setEnabled(false);
        dpsSnapshotUploadButton.setEnabled(false);
        showStatusMessage(UiStrings.lookup("저장된 전투 기록 업로드 중..."));
        startService(new Intent(this, CaptureService.class)
                .setAction("com.m1i.lli.action.DPS_SNAPSHOT_REUPLOAD")
                .putExtra("dps_snapshot_file", fileName));
    }

    /**
     * Lists the battle records saved on the device, newest first, each with view, upload and
     * delete buttons (BattleRecordTask 0, 1 and 2).
     */
    public void showDpsSnapshotHistory() {
        File folder = new File(getFilesDir(), RegionConfig.regionSuffix("dps_snapshots"));
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        if (files == null || files.length == 0) {
            showMessage(UiStrings.lookup("기기에 저장된 전투 기록이 없습니다."));
            return;
        }
        Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(4));
        scroll.addView(list);
        for (File file : files) {
            JSONObject record = DpsSnapshots.loadSnapshot(this, file.getName());
            TextView title = addText(list, record != null ? record.optString("Name", file.getName()) : file.getName());
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, dpToPx(8), 0, 0);
            if (record != null) {
                addText(list, UiStrings.format("{0}  ·  DPS {1}  ·  피해 {2}", record.optString("SavedMap", "-"),
                        formatWithCommas(record.optLong("SavedDps", 0L)), formatWithCommas(record.optLong("TotalDamage", 0L))));
            }
            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            String[] labels = {UiStrings.lookup("열기"), UiStrings.lookup("업로드"), UiStrings.lookup("삭제")};
            for (int action = 0; action < labels.length; action++) {
                BattleRecordTask task = new BattleRecordTask(this, action, file);
                Button button = new Button(this);
                button.setText(labels[action]);
                button.setOnClickListener(view -> task.invoke());
                buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
            list.addView(buttons);
        }
        snapshotListDialog = new AlertDialog.Builder(this)
                .setTitle(UiStrings.format("저장된 전투 기록 · {0}개", files.length))
                .setView(scroll)
                .setNegativeButton(UiStrings.lookup("닫기"), null)
                .show();
    }

    /** Opens the saved battle record list again, after a record was deleted. */
    public void refreshSnapshotList() {
        showDpsSnapshotHistory();
    }
}
