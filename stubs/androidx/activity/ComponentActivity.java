/*
 * Stand-in for androidx.activity.ComponentActivity, which Maven Central does not serve, with only
 * registerForActivityResult: an activity registers a contract and a callback once, launches the
 * returned launcher later, and gets the parsed result in the callback. It is built on Android's
 * own Activity.startActivityForResult and onActivityResult, with the registration's position as
 * the request code.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;

public class ComponentActivity extends Activity {
    private final ArrayList<ActivityResultContract> contracts = new ArrayList<>();
    private final ArrayList<ActivityResultCallback> callbacks = new ArrayList<>();

    /**
     * Registers contract with callback and returns the launcher that starts it; the result of
     * each launch is parsed by contract and handed to callback.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = this.contracts.size();
        this.contracts.add(contract);
        this.callbacks.add(callback);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    /**
     * Hands a result for a registered request code to its callback; other codes go to Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < this.contracts.size()) {
            this.callbacks.get(requestCode).onActivityResult(this.contracts.get(requestCode).parseResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
