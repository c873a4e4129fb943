/*
 * Drives the five notification setting sliders on MainActivity, with one listener instance per
 * slider chosen by sliderKind. While a thumb moves, onProgressChanged rewrites the matching value
 * label. When the touch ends, onStopTrackingTouch turns the raw progress into the stored setting,
 * writes it to Prefs, calls refreshViews and shows a status line. Each slider's progress starts at
 * zero, so a fixed offset maps it onto the setting's real range. Both callbacks must keep the same
 * offsets, or the label and the saved value drift apart.
 */
package app.binary;

import android.widget.SeekBar;

import com.m1i.lli.MainActivity;

public final class NotificationSliderListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Supplies the value labels, refreshViews and showStatusMessage that every callback uses; its
     * label fields are dereferenced on each progress event without a null check.
     */
    public final MainActivity activity;
    // 0: text opacity, 1: volume, 2: duration, 3: size, other: background opacity
    public final int sliderKind;

    public NotificationSliderListener(MainActivity activity, int sliderKind) {
        this.sliderKind = sliderKind;
        this.activity = activity;
    }

    private final void onTextOpacityTouchStarted(SeekBar seekBar) {
    }

    private final void onVolumeTouchStarted(SeekBar seekBar) {
    }

    private final void onDurationTouchStarted(SeekBar seekBar) {
    }

    private final void onSizeTouchStarted(SeekBar seekBar) {
    }

    private final void onBackgroundOpacityTouchStarted(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Labels show progress plus the same offset that onStopTrackingTouch saves, so a thumb at
        // 0 reads 15% on both opacity sliders and 70% on size.
        switch (this.sliderKind) {
            case 0:
                StringBuilder sb = new StringBuilder();
                sb.append(progress + 15);
                sb.append('%');
                this.activity.notificationTextOpacityValueText.setText(sb.toString());
                return;
            case 1:
                this.activity.notificationVolumeValueText.setText(progress + "%");
                return;
            case 2:
                // Duration counts from 2 seconds, so progress 3 shows 5 followed by the unit
                // suffix in the pattern.
                this.activity.notificationDurationValueText.setText(UiStrings.format("{0}\ucd08", Integer.valueOf(progress + 2)));
                return;
            case 3:
                StringBuilder sb2 = new StringBuilder();
                sb2.append(progress + 70);
                sb2.append('%');
                this.activity.notificationSizeValueText.setText(sb2.toString());
                return;
            default:
                StringBuilder sb3 = new StringBuilder();
                sb3.append(progress + 15);
                sb3.append('%');
                this.activity.notificationBackgroundOpacityValueText.setText(sb3.toString());
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Routes by the same sliderKind mapping as the other callbacks; any value other than 0 to
        // 3 falls to background opacity.
        switch (this.sliderKind) {
            case 0:
                onTextOpacityTouchStarted(seekBar);
                return;
            case 1:
                onVolumeTouchStarted(seekBar);
                return;
            case 2:
                onDurationTouchStarted(seekBar);
                return;
            case 3:
                onSizeTouchStarted(seekBar);
                return;
            default:
                onBackgroundOpacityTouchStarted(seekBar);
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.sliderKind) {
            case 0:
                // A null seekBar falls back to 73, giving 88. The stored value is clamped to
                // 15..100, while the status message uses the sum before clamping.
                int textOpacity = (seekBar != null ? seekBar.getProgress() : 73) + 15;
                Prefs.getPrefs(this.activity).edit().putInt("text_opacity_percent", Prefs.clamp(textOpacity, 15, 100)).apply();
                this.activity.refreshViews();
                this.activity.showStatusMessage(UiStrings.format("알림 글자 {0}%", Integer.valueOf(textOpacity)));
                return;
            case 1:
                // Volume has no offset; the null fallback is 70 and the clamp keeps the value in
                // 0..100.
                int volume = seekBar != null ? seekBar.getProgress() : 70;
                Prefs.getPrefs(this.activity).edit().putInt("volume_percent", Prefs.clamp(volume, 0, 100)).apply();
                this.activity.refreshViews();
                this.activity.showStatusMessage(UiStrings.format("알림 볼륨 {0}%", Integer.valueOf(volume)));
                return;
            case 2:
                // Duration is stored in seconds as progress plus 2 and bounded to 2..10 by min and
                // max; progress 8 saves 10, and a null seekBar saves 2.
                int seconds = (seekBar != null ? seekBar.getProgress() : 0) + 2;
                Prefs.getPrefs(this.activity).edit().putInt("duration_seconds", Math.max(2, Math.min(10, seconds))).apply();
                this.activity.refreshViews();
                this.activity.showStatusMessage(UiStrings.format("알림 표시 시간 {0}초", Integer.valueOf(seconds)));
                return;
            case 3:
                // Size adds 70 and is clamped to 70..160; progress 30, which is also the null
                // fallback, saves 100.
                int sizePercent = (seekBar != null ? seekBar.getProgress() : 30) + 70;
                Prefs.getPrefs(this.activity).edit().putInt("size_percent", Prefs.clamp(sizePercent, 70, 160)).apply();
                this.activity.refreshViews();
                this.activity.showStatusMessage(UiStrings.format("알림 크기 {0}%", Integer.valueOf(sizePercent)));
                return;
            default:
                // Background opacity shares the 15..100 range of text opacity but falls back to
                // progress 80, saving 95 when seekBar is null.
                int backgroundOpacity = (seekBar != null ? seekBar.getProgress() : 80) + 15;
                Prefs.getPrefs(this.activity).edit().putInt("background_opacity_percent", Prefs.clamp(backgroundOpacity, 15, 100)).apply();
                this.activity.refreshViews();
                this.activity.showStatusMessage(UiStrings.format("알림 배경 {0}%", Integer.valueOf(backgroundOpacity)));
                return;
        }
    }
}
