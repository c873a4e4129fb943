/*
 * Opens a detail dialog for one skill row when clicked. It turns the row's counters and the fight
 * totals given at construction into a text block. Contribution compares the row's damage with
 * totalDamage, DPS divides by durationMillis in seconds, and the average divides by the hit count.
 * Each of these falls back to zero when its divisor is not positive. The rate lines use the hit
 * count as their base, and rows flagged as DoT show dashes for them instead.
 */
package app.binary;

import android.view.View;

import com.m1i.lli.MainActivity;

import app.event.ClusterResult;
import app.event.DialogParams;


public final class StatsDetailClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SkillRow stats;
    /**
     * Damage of all rows together, used as the base for this row's contribution share.
     */
    public final long totalDamage;
    public final long durationMillis;

    public StatsDetailClickListener(
            MainActivity activity,
            SkillRow stats,
            long totalDamage,
            long durationMillis
    ) {
        this.activity = activity;
        this.stats = stats;
        this.totalDamage = totalDamage;
        this.durationMillis = durationMillis;
    }

    @Override
    public final void onClick(View v) {
        SkillRow stats = this.stats;
        final long total = stats.totalDamage;
        final long hits = stats.hitCount;
        final double contribution = MainActivity.ratioPercent(total, this.totalDamage);
        // Converts milliseconds to seconds; for example 90000 ms gives 90.0, so a row with 4500000
        // damage shows a DPS of 50000.
        final double elapsedSec = this.durationMillis > 0L ? (double) this.durationMillis / 1_000.0 : 0.0;
        final double dps = elapsedSec > 0.0 ? total / elapsedSec : 0.0;
        // Guards the division, so zero hits gives an average of 0 rather than NaN or infinity.
        final double avgDamage = hits > 0L ? (double) total / (double) hits : 0.0;

        // --- format ---
        String dpsText = dps > 0.0 ? MainActivity.formatCompact(dps) : "0";
        String totalText = String.valueOf(total);
        String hitsText = String.valueOf(hits);
        String contributionText = MainActivity.formatPercent(contribution);
        // Keeps one decimal, so 1000 damage over 3 hits prints 333.3; String.format without a
        // locale uses the default locale.
        String avgText = avgDamage > 0.0
                ? String.format("%.1f", new Object[]{avgDamage})
                : "0";

        final StringBuilder builder = new StringBuilder();
        builder.append(UiStrings.lookup("스킬명: ")).append(stats.name).append('\n');
        builder.append(UiStrings.lookup("기여도: ")).append(contributionText).append('\n');
        builder.append(UiStrings.lookup("총데미지: ")).append(totalText).append('\n');
        builder.append("DPS: ")
                .append(dpsText)
                .append('\n');
        builder.append(UiStrings.lookup("타수: ")).append(hitsText).append('\n');
        // Rows flagged isDot show a dash for the four rate lines instead of computing them from
        // the hit count.
        if (stats.isDot) {
            builder.append(UiStrings.lookup("치명타: -\n"));
            builder.append(UiStrings.lookup("추가타: -\n"));
            builder.append(UiStrings.lookup("강타: -\n"));
            builder.append(UiStrings.lookup("연타: -\n"));
        } else {
            // Each rate passes its own counter and the hit count to a percent helper, then formats
            // the result.
            builder.append(UiStrings.lookup("치명타: "))
                    .append(MainActivity.formatPercent(MainActivity.ratioPercent(stats.critCount, hits))).append('\n');
            builder.append(UiStrings.lookup("추가타: "))
                    .append(MainActivity.formatPercent(MainActivity.ratioPercent(stats.addCount, hits))).append('\n');
            builder.append(UiStrings.lookup("강타: "))
                    .append(MainActivity.formatPercent(MainActivity.ratioPercent(stats.powerCount, hits))).append('\n');
            builder.append(UiStrings.lookup("연타: "))
                    .append(MainActivity.formatPercent(MainActivity.ratioPercent(stats.fastCount, hits))).append('\n');
        }
        builder.append(UiStrings.lookup("최소데미지: ")).append(stats.minDamage).append('\n');
        builder.append(UiStrings.lookup("최대데미지: ")).append(stats.maxDamage).append('\n');
        // The last line has no trailing newline, so the message does not end with a blank line.
        builder.append(UiStrings.lookup("평균데미지: ")).append(avgText);
        String message = builder.toString();

        final ClusterResult dialog = new ClusterResult(this.activity);
        String title = UiStrings.lookup("스킬 상세");
        DialogParams params = dialog.params;
        params.title = title;
        params.message = message;
        // The close button gets a null listener, so it adds no action of its own.
        dialog.setNegativeButton(UiStrings.lookup("닫기"), null);
        dialog.show();
    }
}
