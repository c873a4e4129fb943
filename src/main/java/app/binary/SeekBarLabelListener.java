/*
 * Keeps a TextView label in step with a SeekBar, showing the prefix and the percentage, where
 * progress 0 is 10%.
 */
package app.binary;

import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final TextView label;
    public final String prefix;

    public SeekBarLabelListener(TextView label, String prefix, int mode) {
        this.mode = mode;
        this.label = label;
        this.prefix = prefix;
    }

    private final void handleStartTrackingFirst(SeekBar seekBar) {}

    private final void handleStartTrackingOther(SeekBar seekBar) {}

    private final void handleStopTrackingFirst(SeekBar seekBar) {}

    private final void handleStopTrackingOther(SeekBar seekBar) {}

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                this.label.setText(this.prefix + ": " + (progress + 10) + "%");
                return;
            default:
                this.label.setText(this.prefix + ": " + (progress + 10) + "%");
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        int mode = this.mode;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int mode = this.mode;
    }
}
