/*
 * Mirrors a seek bar's value into a label as "prefix: value" followed by the suffix, adding offset
 * to the raw progress so that a bar starting at 0 can show a range that starts elsewhere.
 */
package app.binary;

import android.widget.SeekBar;
import android.widget.TextView;

public final class LabeledSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final TextView label;
    public final String prefix;
    public final int offset;
    public final String suffix;

    public LabeledSeekBarListener(TextView label, String prefix, int offset, String suffix) {
        this.label = label;
        this.prefix = prefix;
        this.offset = offset;
        this.suffix = suffix;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so changes made in code update the label too; e.g. progress 4 with
        // offset 1, prefix "Size" and suffix "%" shows "Size: 5%".
        int currentValue = progress + this.offset;
        this.label.setText(this.prefix + ": " + currentValue + this.suffix);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
