/*
 * Refreshes the capture overlay from seven precomputed texts, a FlowStats and a ScaleState. Each
 * text goes into two view sets. The classic set shows only when compact mode is off, and the
 * compact set shows only when it is on. Every row in either set is also gated by its own overlay
 * toggle in CaptureService. FlowStats drives the ratio labels and both bar widgets, while
 * ScaleState colors and labels the result row. It touches Android views directly, so it must run
 * on the main thread.
 */
package app.overlay;

import android.view.View;
import android.widget.TextView;

import com.m1i.lli.capture.CaptureService;

import app.binary.ServerSyncTask;

public final class StatsUiUpdater implements Runnable {
    public final CaptureService service;
    /**
     * Each of the seven texts is written to one classic label and one compact label, so
     * both layouts hold the same values whichever is shown.
     */
    public final String primaryText;
    public final String secondaryText;
    public final String tertiaryText;
    public final String quaternaryText;
    public final String fifthText;
    public final String sixthText;
    public final String seventhText;
    /**
     * May be null, which clears the ratio labels and resets both bar widgets to zero.
     */
    public final FlowStats summary;
    /**
     * Must be non-null: run() reads its color and label before any null check, even when it then
     * returns early.
     */
    public final ScaleState snapshot;

    public StatsUiUpdater(CaptureService service, String primaryText, String secondaryText, String tertiaryText, String quaternaryText, String fifthText, String sixthText, String seventhText, FlowStats summary, ScaleState snapshot) {
        this.service = service;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.tertiaryText = tertiaryText;
        this.quaternaryText = quaternaryText;
        this.fifthText = fifthText;
        this.sixthText = sixthText;
        this.seventhText = seventhText;
        this.summary = summary;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        final String hitText = primaryText;
        final String dpsText = secondaryText;
        final String screenHint = tertiaryText;
        final String mapText = quaternaryText;
        final String levelText = fifthText;
        final String playerText = sixthText;
        final String statusLabelText = seventhText;
        final FlowStats stats = summary;
        final ScaleState bestResult2 = snapshot;
        final int resultColor = bestResult2.color;
        final String resultLabel = bestResult2.label;
        // When headerView2 is null the method stops here and leaves every view unchanged.
        if (service.headerView2 == null) {
            return;
        }
        // buff (compact mode) selects the live layout: the classic rows below need it false, and the compact
        // rows further down need it true.
        final boolean buff = service.compactMode.get();
        if (service.statsDpsText != null) {
            service.statsDpsText.setText(hitText);
        }
        if (service.statsDpsSubText != null) {
            // statsDpsSubText and totalSubText are always blanked rather than given one of the texts.
            service.statsDpsSubText.setText("");
        }
        if (service.totalValueText != null) {
            service.totalValueText.setText(dpsText);
        }
        if (service.totalSubText != null) {
            service.totalSubText.setText("");
        }
        if (service.statsTimeText != null) {
            service.statsTimeText.setText(screenHint);
        }
        if (service.statsCritText != null) {
            service.statsCritText.setText(mapText);
        }
        if (service.statsAddText != null) {
            service.statsAddText.setText(levelText);
        }
        if (service.powerValueText != null) {
            service.powerValueText.setText(playerText);
        }
        if (service.statsFastText != null) {
            service.statsFastText.setText(statusLabelText);
        }
        final boolean damage = service.overlayShowTotal.get();
        final boolean test1 = service.overlayShowTime.get();
        final boolean crit = service.overlayShowCrit.get();
        final boolean add = service.overlayShowAdd.get();
        final boolean power = service.overlayShowPower.get();
        final boolean fast = service.overlayShowFast.get();
        final boolean awake = service.overlayShowAwakening.get();
        final boolean player = service.overlayShowMonsterInfo.get();
        final boolean healthVisible = service.overlayShowMonsterHealth.get();
        final boolean awakeVisible = service.overlayShowMonsterBreak.get();
        // These gate container rows. helpView shows if either the total or the time toggle is on,
        // and buttonRowView if any of the four per-stat toggles is on, so a container hides only
        // when all of its children would.
        final boolean test1Visible = damage || test1;
        final boolean skillVisible = crit || add || power || fast;
        if (service.dividerView != null) {
            service.dividerView.setVisibility(!buff && damage ? View.VISIBLE : View.GONE);
        }
        if (service.detailView != null) {
            service.detailView.setVisibility(!buff && test1 ? View.VISIBLE : View.GONE);
        }
        if (service.headerView3 != null) {
            // headerView3 needs both damage and test1, so it appears only when both neighbouring
            // rows do.
            service.headerView3.setVisibility(!buff && damage && test1 ? View.VISIBLE : View.GONE);
        }
        if (service.badgeView != null) {
            service.badgeView.setVisibility(!buff && crit ? View.VISIBLE : View.GONE);
        }
        if (service.headerView4 != null) {
            service.headerView4.setVisibility(!buff && add ? View.VISIBLE : View.GONE);
        }
        if (service.closeView2 != null) {
            service.closeView2.setVisibility(!buff && power ? View.VISIBLE : View.GONE);
        }
        if (service.headerView5 != null) {
            service.headerView5.setVisibility(!buff && fast ? View.VISIBLE : View.GONE);
        }
        if (service.helpView != null) {
            service.helpView.setVisibility(!buff && test1Visible ? View.VISIBLE : View.GONE);
        }
        if (service.buttonRowView != null) {
            service.buttonRowView.setVisibility(!buff && skillVisible ? View.VISIBLE : View.GONE);
        }
        if (service.bodyRowView != null) {
            service.bodyRowView.setVisibility(!buff && player ? View.VISIBLE : View.GONE);
        }
        if (service.dpsRowView != null) {
            // The health and awakening rows nest under the monster-info toggle: with player off
            // they hide regardless of their own toggles.
            service.dpsRowView.setVisibility(!buff && player && healthVisible ? View.VISIBLE : View.GONE);
        }
        if (service.awakeningRowView != null) {
            service.awakeningRowView.setVisibility(!buff && player && awakeVisible ? View.VISIBLE : View.GONE);
        }
        if (service.monsterNameText != null) {
            // A null stats, a null label or a blank label all fall back to the looked-up default
            // title.
            final String displayLabel = stats == null || stats.label == null || stats.label.trim().isEmpty()
                    ? app.binary.UiStrings.lookup("몹 정보")
                    : stats.label;
            service.monsterNameText.setText(displayLabel);
        }
        // Without stats, every ratio widget is cleared and both bar sets are reset to zero.
        if (stats == null) {
            if (service.monsterHealthPercentText != null) {
                service.monsterHealthPercentText.setText("");
            }
            if (service.monsterHealthText != null) {
                service.monsterHealthText.setText("");
                service.monsterHealthText.setVisibility(View.GONE);
            }
            if (service.monsterDamageText != null) {
                service.monsterDamageText.setText("");
            }
            if (service.monsterBreakText != null) {
                service.monsterBreakText.setText("브레이크 -");
            }
            service.updateBreakdownBars(0.0, 0.0, 0.0);
            service.updateBreakGauge(0.0, false);
        } else {
            // Negative endTime, startTime and totalBytes are clamped to zero. A negative raw
            // startTime also sets hasBossDamage to false, so no own share is counted.
            final long endTime = Math.max(0L, stats.endTime);
            final long startTime = Math.max(0L, stats.startTime);
            final boolean hasBossDamage = stats.startTime >= 0L;
            final long ownDamage = hasBossDamage ? startTime : 0L;
            final long totalDamage = Math.max(0L, stats.totalBytes);
            final boolean hasTotalHp = hasBossDamage && endTime > 0L;
            // Example: endTime 1000, startTime 200 and totalBytes 300 give otherDamage max(0, 1000
            // - 200 - 300) = 500 and denominator 1000. That yields ratios 0.2 / 0.3 / 0.5 and
            // hpRatio 0.2, shown as 20.0%.
            final long otherDamage = hasTotalHp ? Math.max(0L, endTime - ownDamage - totalDamage) : 0L;
            // The denominator is endTime unless startTime is known and endTime is zero. In that
            // case it falls back to totalBytes plus startTime: 300 + 100 = 400 gives
            // ownDamageRatio 0.25 and totalDamageRatio 0.75.
            final long damageDenominator = hasTotalHp || !hasBossDamage
                    ? endTime
                    : Math.max(0L, totalDamage + ownDamage);
            final double ownDamageRatio = hasBossDamage && damageDenominator > 0L
                    ? CaptureService.clamp01(ownDamage / (double) damageDenominator)
                    : 0.0;
            final double totalDamageRatio = damageDenominator > 0L
                    ? CaptureService.clamp01(totalDamage / (double) damageDenominator)
                    : 0.0;
            final double otherDamageRatio = damageDenominator > 0L
                    ? CaptureService.clamp01(otherDamage / (double) damageDenominator)
                    : 0.0;
            // The first case that applies wins: own share of endTime, then ownDamageRatio, then
            // the part of endTime not covered by totalBytes (endTime 1000, totalBytes 300,
            // startTime -1 gives 0.7), else -1, which leaves monsterHealthPercentText empty.
            final double hpRatio = hasTotalHp
                    ? CaptureService.clamp01(ownDamage / (double) endTime)
                    : hasBossDamage && damageDenominator > 0L
                    ? ownDamageRatio
                    : endTime > 0L
                    ? CaptureService.clamp01((endTime - totalDamage) / (double) endTime)
                    : -1.0;
            if (service.monsterHealthPercentText != null) {
                service.monsterHealthPercentText.setVisibility(View.VISIBLE);
                service.monsterHealthPercentText.setText(hpRatio >= 0.0
                        ? String.format(java.util.Locale.US, "%.1f%%", hpRatio * 100.0)
                        : "");
            }
            if (service.monsterHealthText != null) {
                service.monsterHealthText.setText("");
                service.monsterHealthText.setVisibility(View.GONE);
            }
            if (service.monsterDamageText != null) {
                // The second percentage appears only when otherDamageRatio exceeds 0.0001, so a
                // near-zero other share is not printed. A zero denominator blanks the text.
                service.monsterDamageText.setText(damageDenominator > 0L
                        ? (otherDamageRatio > 0.0001
                        ? String.format(java.util.Locale.US, app.binary.UiStrings.lookup("내 피해 %.1f%% / 다른 피해 %.1f%%"), totalDamageRatio * 100.0, otherDamageRatio * 100.0)
                        : String.format(java.util.Locale.US, app.binary.UiStrings.lookup("내 피해 %.1f%%"), totalDamageRatio * 100.0))
                        : "");
            }
            if (service.monsterBreakText != null) {
                service.monsterBreakText.setText(stats.protocol == null || stats.protocol.trim().isEmpty()
                        ? app.binary.UiStrings.lookup("브레이크 -")
                        : stats.protocol);
            }
            service.updateBreakdownBars(ownDamageRatio, totalDamageRatio, otherDamageRatio);
            service.updateBreakGauge(stats.rate, stats.active);
        }
        if (service.panelView != null) {
            // Compact rows mirror the classic ones: each shows only when buff is on and its own
            // toggle is set.
            service.panelView.setVisibility(!buff || !damage ? View.GONE : View.VISIBLE);
        }
        if (service.contentView != null) {
            service.contentView.setVisibility(!buff || !test1 ? View.GONE : View.VISIBLE);
        }
        if (service.closeView3 != null) {
            service.closeView3.setVisibility(!buff || !crit ? View.GONE : View.VISIBLE);
        }
        if (service.dividerView2 != null) {
            service.dividerView2.setVisibility(!buff || !add ? View.GONE : View.VISIBLE);
        }
        if (service.rootContentView != null) {
            service.rootContentView.setVisibility(!buff || !power ? View.GONE : View.VISIBLE);
        }
        if (service.buffView != null) {
            service.buffView.setVisibility(!buff || !fast ? View.GONE : View.VISIBLE);
        }
        if (service.iconView != null) {
            service.iconView.setVisibility(!buff || !awake ? View.GONE : View.VISIBLE);
        }
        if (service.timeText != null) {
            service.timeText.setText("DPS");
        }
        if (service.statsAwakeningState != null) {
            service.statsAwakeningState.setText(resultLabel);
            service.statsAwakeningState.setTextColor(resultColor);
            // statsAwakeningState depends only on the awakening toggle and a non-empty label, not on
            // compact mode. resultLabel must be non-null here.
            service.statsAwakeningState.setVisibility(awake && !resultLabel.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // The result row is a different view per mode: dpsGaugeFill in classic mode, compactGaugeFill in
        // compact mode.
        final View borderView = !buff ? service.dpsGaugeFill : service.compactGaugeFill;
        if (borderView != null) {
            // A ratio of zero or less hides the row. Otherwise the row is colored, and a
            // ServerSyncTask is queued on the view to run after this pass on the same thread.
            if (bestResult2.ratio <= 0.0) {
                borderView.setVisibility(View.GONE);
            } else {
                borderView.setVisibility(View.VISIBLE);
                borderView.setBackgroundColor(bestResult2.backgroundColor);
                borderView.post(new ServerSyncTask(service, buff, bestResult2));
            }
        }
        if (service.compactDpsText != null) {
            service.compactDpsText.setText(hitText);
        }
        if (service.compactTotalText != null) {
            service.compactTotalText.setText(dpsText);
        }
        if (service.compactTimeText != null) {
            service.compactTimeText.setText(screenHint);
        }
        if (service.compactCritText != null) {
            service.compactCritText.setText(mapText);
        }
        if (service.compactAddText != null) {
            service.compactAddText.setText(levelText);
        }
        if (service.compactPowerText != null) {
            service.compactPowerText.setText(playerText);
        }
        if (service.compactFastText != null) {
            service.compactFastText.setText(statusLabelText);
        }
        // compactAwakeningText gets a short form of the label: the text after the last colon, else the last
        // space-separated word, with '-' for an empty result. Any label containing Ready skips
        // both splits and becomes just Ready.
        if (service.compactAwakeningText != null) {
            String name = resultLabel.trim();
            if (name.isEmpty()) {
                name = "-";
            } else {
                // Examples: 'Phase: Burst' becomes 'Burst', 'Big Hit' becomes 'Hit' and 'Skill
                // Ready' becomes 'Ready'. A colon as the last character falls through to the space
                // split.
                int splitIndex = name.contains("Ready") ? -1 : name.lastIndexOf(':');
                if (splitIndex >= 0 && splitIndex + 1 < name.length()) {
                    name = name.substring(splitIndex + 1).trim();
                    if (name.isEmpty()) {
                        name = "-";
                    }
                } else {
                    splitIndex = name.contains("Ready") ? -1 : name.lastIndexOf(' ');
                    if (splitIndex < 0 || splitIndex + 1 >= name.length()) {
                        if (name.contains("Ready")) {
                            name = "Ready";
                        }
                    } else {
                        final String lastWord = name.substring(splitIndex + 1).trim();
                        if (!lastWord.isEmpty()) {
                            name = lastWord;
                        }
                    }
                }
            }
            service.compactAwakeningText.setText(name);
            service.compactAwakeningText.setTextColor(resultColor);
        }
        // Compact mode resizes its texts at once. Classic mode instead queues an OverlayTask with
        // argument 11 on statsDpsText, so it runs after the new texts are in place.
        if (buff) {
            service.refreshOverlayTextSizes();
        } else if (service.statsDpsText != null) {
            service.statsDpsText.post(new OverlayTask(service, 11));
        }
        if (service.playerNameLabel != null) {
            service.playerNameLabel.setText(app.binary.UiStrings.lookup("모비레이 Mini"));
        }
    }
}
