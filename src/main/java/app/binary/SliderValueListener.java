/*
 * Links a SeekBar to one numeric setting. While the thumb moves, label shows offset plus progress
 * through formatter. On release the listener computes the value with Prefs.clamp, hands it to
 * valueSink and shows prefix with the formatted value as a message.
 */
package app.binary;

import android.widget.TextView;

import com.m1i.lli.MainActivity;

import kotlin.jvm.functions.Function1;

public final class SliderValueListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final Function1 formatter;
    public final int offset;
    public final int max;
    public final Function1 valueSink;
    public final MainActivity activity;
    public final String prefix;

    public SliderValueListener(TextView label, Function1 formatter, int offset, int max, Function1 valueSink, MainActivity activity, String prefix) {
        this.label = label;
        this.formatter = formatter;
        this.offset = offset;
        this.max = max;
        this.valueSink = valueSink;
        this.activity = activity;
        this.prefix = prefix;
    }

    public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every progress change, including changes not made by the user; for example,
        // offset 5 and progress 3 show formatter(8). The value is stored only on release.
        this.label.setText(((CharSequence)this.formatter.invoke(Integer.valueOf(this.offset + progress))));
    }

    public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        // A null seekBar counts as progress 0, which yields the bare offset.
        int progress = seekBar != null ? seekBar.getProgress() : 0;
        int computed = Prefs.clamp(this.offset + progress, this.offset, this.max);
        // valueSink is called before the message is built, so the message shows the value that was
        // stored, not the last label text.
        this.valueSink.invoke(Integer.valueOf(computed));
        Object formatted = this.formatter.invoke(Integer.valueOf(computed));
        this.activity.showMessage(""+this.prefix+": "+formatted+"");
    }
}
