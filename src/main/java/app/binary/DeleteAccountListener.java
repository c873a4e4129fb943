/*
 * Handles a choice from a delete menu for one listed character by opening a second confirmation
 * dialog. That dialog removes either the character alone or its whole account, and it passes the
 * captured data to the listener that performs the deletion. No deletion happens in this class
 * itself.
 */
package app.binary;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.m1i.lli.MainActivity;


import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class DeleteAccountListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String accountCode;
    public final JSONObject character;
    public final String accountKey;
    public final String characterKey;
    public final String displayName;

    /**
     * Arguments go in the order accountCode, character, displayName, accountKey, characterKey. The
     * third string goes to displayName, not accountKey.
     */
    public DeleteAccountListener(MainActivity activity, String accountCode, JSONObject character, String displayName, String accountKey, String characterKey) {
        this.activity = activity;
        this.accountCode = accountCode;
        this.character = character;
        this.displayName = displayName;
        this.accountKey = accountKey;
        this.characterKey = characterKey;
    }

    // 0 removes the single character, 1 removes the whole account it belongs to.
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;
        String accountCode = this.accountCode;
        String displayName = this.displayName;
        // Any which other than 0 or 1 does nothing.
        if (which != 0) {
            if (which == 1) {
                String accountKeyStr = this.accountKey;
                String characterKeyStr = this.characterKey;
                // Account removal needs both keys. If either is blank or whitespace-only, a toast
                // is shown and no dialog opens.
                if (StringsKt.isBlank(accountKeyStr) || StringsKt.isBlank(characterKeyStr)) {
                    String msgKey = UiStrings.lookup("계정 정보를 찾을 수 없습니다");
                    activity.showToast(msgKey);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // displayName fills the {0} placeholder of the confirmation message.
                    String msgStr = UiStrings.format("{0} 캐릭터가 속한 계정을 삭제할까요?\n\n이 계정의 숙제 캐릭터가 모두 제거됩니다.", displayName);
                    builder.setMessage(msgStr);
                    String cancelText = UiStrings.lookup("취소");
                    builder.setNegativeButton(cancelText, null);
                    String deleteText = UiStrings.lookup("삭제");
                    // AccountDeleteListener receives the account code and both keys but not the
                    // character JSON.
                    AccountDeleteListener deleteListener = new AccountDeleteListener(activity, accountCode, accountKeyStr, characterKeyStr);
                    builder.setPositiveButton(deleteText, deleteListener);
                    builder.show();
                }
            }
        } else {
            // Character removal needs no key check. ConfirmClickListener gets the account code and
            // the captured character object.
            AlertDialog.Builder builderChar = new AlertDialog.Builder(activity);
            String msgStrChar = UiStrings.format("{0} 캐릭터를 삭제할까요?\n\n숙제도우미 목록에서 제거됩니다.", displayName);
            builderChar.setMessage(msgStrChar);
            String cancelTextChar = UiStrings.lookup("취소");
            builderChar.setNegativeButton(cancelTextChar, null);
            String deleteTextChar = UiStrings.lookup("삭제");
            ConfirmClickListener confirmListener = new ConfirmClickListener(activity, accountCode, this.character);
            builderChar.setPositiveButton(deleteTextChar, confirmListener);
            builderChar.show();
        }
    }
}
