/*
 * Keeps a spinner and three label and seek bar pairs together, so that any selection in the
 * spinner re-runs MainActivity.updateSliderEnabled with all seven views. The listener holds no
 * state of its own and only carries the views to that static method on each change.
 */
package app.binary;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.m1i.lli.MainActivity;

public final class OptionSelectionListener implements AdapterView.OnItemSelectedListener {

    public final Spinner spinner;
    public final TextView firstLabel;
    public final SeekBar firstSeekBar;
    public final TextView secondLabel;
    public final SeekBar secondSeekBar;
    public final TextView thirdLabel;
    public final SeekBar thirdSeekBar;

    public OptionSelectionListener(Spinner spinner, TextView firstLabel, SeekBar firstSeekBar,
                                   TextView secondLabel, SeekBar secondSeekBar,
                                   TextView thirdLabel, SeekBar thirdSeekBar) {
        this.spinner = spinner;
        this.firstLabel = firstLabel;
        this.firstSeekBar = firstSeekBar;
        this.secondLabel = secondLabel;
        this.secondSeekBar = secondSeekBar;
        this.thirdLabel = thirdLabel;
        this.thirdSeekBar = thirdSeekBar;
    }

    /**
     * Clearing the selection triggers no update, so the sliders keep the enabled state set by the
     * last selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MainActivity.updateSliderEnabled(spinner, firstLabel, firstSeekBar, secondLabel, secondSeekBar, thirdLabel, thirdSeekBar);
    }
}
