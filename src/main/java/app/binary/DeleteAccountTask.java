/*
 * Builds and submits an account deletion request for one session, returning a SyncResult either
 * way. The session, the resolved account code and the resolved server name must all pass the
 * isBlank check, or a failed result with a reason string comes back. A result cached for the
 * session is returned before anything else happens. The account must exist in the normalized
 * account JSON before the request is sent.
 */
package app.binary;

import com.m1i.lli.MainActivity;


import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeleteAccountTask implements Function0 {
    public final String session;
    public final String accountCodeHex;
    public final String serverName;

    public DeleteAccountTask(String session, String accountCodeHex, String serverName) {
        this.session = session;
        this.accountCodeHex = accountCodeHex;
        this.serverName = serverName;
    }

    @Override
    public final Object invoke() {
        try {
            String session = this.session;
            String accountCodeHex = this.accountCodeHex;
            String serverName = this.serverName;
            AppServices services = AppServices.INSTANCE;
            // All checks and the submission run under the AppServices.INSTANCE monitor, so the
            // cache lookup and the request for a session do not interleave with other callers that
            // hold it.
            synchronized (services) {
                if (StringsKt.isBlank(session)) {
                    // This check passes 0 in the field where the later checks pass
                    // AppServices.currentRevision.
                    return new SyncResult(false, true, "", 0, false, 0, "session_missing");
                }
                String accountCode = AppServices.resolveAccountCode(accountCodeHex);
                if (StringsKt.isBlank(accountCode)) {
                    return new SyncResult(false, true, "", AppServices.currentRevision, false, 0, "account_missing");
                }
                String serverNameStr = AppServices.resolveServerName(serverName);
                if (StringsKt.isBlank(serverNameStr)) {
                    return new SyncResult(false, true, "", AppServices.currentRevision, false, 0, "server_missing");
                }
                SyncResult cached = services.findCachedResult(session);
                if (cached != null) return cached;

                JSONObject root = AppServices.cachedRoot;
                // With no stored account JSON, an empty object is used, so the existence check
                // below fails with delete_target_missing.
                if (root == null) root = new JSONObject();

                JSONObject normAccounts = AppServices.normalizeAccounts(root);
                if (!AppServices.containsAccount(normAccounts, accountCode, serverNameStr)) {
                    return new SyncResult(false, true, "", AppServices.currentRevision, false, 0, "delete_target_missing");
                }

                // The account code and server name are each written under both snake_case and
                // camelCase keys, with identical values.
                JSONObject request = new JSONObject()
                        .put("kind", "account_delete")
                        .put("account_code_hex", accountCode)
                        .put("accountCodeHex", accountCode)
                        .put("server_name", serverNameStr)
                        .put("serverName", serverNameStr);
                JSONArray array = new JSONArray().put(request);

                return AppServices.submitSyncRequest(session, array, "mobile_delete_account", normAccounts);
            }
        } catch (Throwable t) {
            // sneakyThrow never returns normally, so this throw only ends the branch; the original
            // Throwable propagates unchanged, including checked exceptions.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
