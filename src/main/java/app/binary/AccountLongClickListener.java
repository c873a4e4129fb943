/*
 * On a long press of an account row, chooses between a notice and a delete menu, depending on
 * whether the activity's session holds a token. Without a token it shows a message dialog with one
 * button. With a token it copies the account JSON and pulls the display name, account code and
 * server name from the listed key spellings. It then offers two delete choices, which
 * DeleteAccountListener handles. The press is always reported as consumed.
 */
package app.binary;

import android.view.View;

import com.m1i.lli.MainActivity;

import org.json.JSONObject;

import app.event.ClusterResult;
import app.event.DialogParams;
import text.StringUtils;

public final class AccountLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final JSONObject account;

    public AccountLongClickListener(MainActivity activity, JSONObject account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final boolean onLongClick(View view) {
        try {
            String name;
            MainActivity activity = this.activity;
            // A missing session and a null token both become an empty string, so one emptiness
            // check covers both.
            String token = activity.session != null ? activity.session.sessionToken : null;
            if (token == null) {
                token = "";
            }
            if (StringUtils.isEmpty(token)) {
                ClusterResult dialog = new ClusterResult(activity);
                dialog.params.message = UiStrings.lookup("\uc219\uc81c \ub370\uc774\ud130 \uc0ad\uc81c\ub294 \ub85c\uadf8\uc778 \ud6c4 \uc774\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
                dialog.setNegativeButton(UiStrings.lookup("\ud655\uc778"), null);
                dialog.show();
            } else {
                // Parsing the JSON text gives a separate object, so later work does not touch the
                // instance held by this listener.
                JSONObject account = new JSONObject(this.account.toString());
                // Passes the key spellings to firstString in order; when it yields an empty name,
                // a fixed label is used instead.
                name = MainActivity.firstString(account, "name", "Name", "nickname", "Nickname");
                if (StringUtils.isEmpty(name)) {
                    name = UiStrings.lookup("\uce90\ub9ad\ud130");
                }
                String accountCode = MainActivity.firstString(account, "accountCodeHex", "AccountCodeHex");
                String serverName = MainActivity.firstString(account, "serverName", "ServerName");
                ClusterResult builder = new ClusterResult(activity);
                DialogParams params = builder.params;
                params.title = name;
                // Item order fixes the positions the listener sees: 0 is the character deletion
                // entry and 1 the account deletion entry.
                String[] array = new String[]{UiStrings.lookup("캐릭터 삭제"), UiStrings.lookup("계정 삭제")};
                CharSequence[] text = array;
                DeleteAccountListener listener = new DeleteAccountListener(activity, token, account, name, accountCode, serverName);
                params.items = text;
                params.itemClickListener = listener;
                builder.show();
            }
            return true;
        } catch (Throwable thrown) {
            // Any failure, such as a JSONException from parsing, is rethrown unchanged through
            // sneakyThrow instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
