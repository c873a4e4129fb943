/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContracts, which Maven Central does
 * not serve, with the two contracts the main screen registers: starting a given Intent (the VPN
 * permission request) and picking a document by MIME type (a custom alert sound).
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    /**
     * Starts the given Intent as it is; the result carries the code the activity set.
     */
    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {

        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            return new ActivityResult(resultCode);
        }
    }

    /**
     * Lets the user pick a document of one of the given MIME types, such as {"audio/*"}; the
     * result is its Uri, or null when the pick was cancelled.
     */
    public static final class OpenDocument extends ActivityResultContract<String[], Uri> {

        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .putExtra(Intent.EXTRA_MIME_TYPES, input)
                    .setType("*/*");
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
        }
    }
}
