/*
 * Pairs a text label with an index. The first constructor stores value after
 * CaptureService.normalizeHex8, and the second stores the text as given.
 */
package app.binary;

import com.m1i.lli.capture.CaptureService;

public final class CaptureLabel {
    public final String text;
    public final int index;

    public CaptureLabel(int index, int key, String value) {
        // Every key value runs the same normalisation and stores the same index.
        switch (key) {
            case 2: {
                text = CaptureService.normalizeHex8(value);
                this.index = index;
                return;
            }
            default: {
                text = CaptureService.normalizeHex8(value);
                this.index = index;
                return;
            }
        }
    }

    /**
     * marker is never read; it only separates this overload from the other constructor.
     */
    public CaptureLabel(String text, int index, byte marker) {
        this.text = text;
        this.index = index;
    }
}
