/*
 * Links a SeekBar to one numeric setting. While the thumb moves, label shows offset plus progress
 * through formatter. On release the listener computes the value with MathUtils.clamp, hands it to
 * valueSink and shows prefix with the formatted value as a message.
 */
package app.binary;

import android.widget.TextView;

import com.m1i.lli.MainActivity;

import functions.Converter;
import numbers.MathUtils;

public final class SliderValueListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final Converter formatter;
    public final int offset;
    public final int step;
    public final Converter valueSink;
    public final MainActivity activity;
    public final String prefix;

    public SliderValueListener(TextView label, Converter formatter, int offset, int step, Converter valueSink, MainActivity activity, String prefix) {
        this.label = label;
        this.formatter = formatter;
        this.offset = offset;
        this.step = step;
        this.valueSink = valueSink;
        this.activity = activity;
        this.prefix = prefix;
    }

    public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every progress change, including changes not made by the user; for example,
        // offset 5 and progress 3 show formatter(8). The value is stored only on release.
        this.label.setText(((CharSequence)this.formatter.test(Integer.valueOf(this.offset + progress))));
    }

    public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        // A null seekBar counts as progress 0, which yields the bare offset.
        int progress = seekBar != null ? seekBar.getProgress() : 0;
        int computed = MathUtils.clamp(this.offset + progress, this.offset, this.step);
        // valueSink is called before the message is built, so the message shows the value that was
        // stored, not the last label text.
        this.valueSink.test(Integer.valueOf(computed));
        Object label = this.formatter.test(Integer.valueOf(computed));
        this.activity.showMessage(""+this.prefix+": "+label+"");
    }
}
