/*
 * Runs one of several small jobs, picked by the integer kind given at construction, so a single
 * Runnable type can be posted to threads, executors or views. The two object operands are cast per
 * kind to the objects each job needs. The jobs cover the main activity's code-loading progress and
 * result, a background homework-data delete whose result kind 4 forwards to kind 5 on the UI
 * thread, sign-in failure, process shutdown, and the capture service's sync retry loop. The
 * remaining jobs are the overlay's buff-card layout and applying a typeface. Any kind not matched
 * by a case falls through to the typeface job.
 */
package app.event;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.binary.AppServices;
import app.binary.LoadResult;
import app.binary.RegionConfig;
import app.binary.SyncResult;
import app.binary.UiStrings;
import app.binary.SessionInfo;
import event.DataEvent;
import event.DataEventDispatcher;
import event.DataEventJob;
import app.overlay.BuffView;
import app.overlay.OverlayTask;
import app.overlay.ProfileTag;
import widget.ChunkHeader;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostedJob implements Runnable {
    /**
     * Selects the job in run(); the values 0 to 9 have their own cases and any other value runs
     * the default case.
     */
    public final int kind;
    /**
     * First operand, the object the job acts on; its runtime type must match what the selected
     * case casts it to, or run() throws ClassCastException.
     */
    public final Object first;
    /**
     * Second operand, the data or helper the job uses; like first, its type is fixed by the kind.
     */
    public final Object second;

    /**
     * The operand order here is first, kind, second, which differs from the field order, so
     * callers pass the kind in the middle.
     */
    public PostedJob(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DataEventDispatcher dispatcher = (DataEventDispatcher) this.first;
                DataEvent payload = (DataEvent) this.second;
                // Hands the payload and dispatcher to a new object posted on the dispatcher's
                // queue, so the work runs later on that queue rather than on the calling thread.
                dispatcher.queue.post(new DataEventJob(payload, dispatcher));
                return;
            case 1:
                ScopedRunnable lock = (ScopedRunnable) this.first;
                Runnable action = (Runnable) this.second;
                // The finally block releases the lock even when the action throws, so a failing
                // action cannot leave it held.
                try {
                    action.run();
                    return;
                } finally {
                    lock.release();
                }
            case 2:
                Object[] args = new Object[2];
                Ref.IntRef uiState = (Ref.IntRef) this.first;
                MainActivity context = (MainActivity) this.second;
                // The progress message shows the current count out of a fixed total of 5, for
                // example "3/5", both in the loading overlay's text and in the status line.
                args[0] = uiState.element;
                args[1] = 5;
                String text = UiStrings.format("코드와 설정을 다시 불러오는 중입니다. ({0}/{1})", args);
                TextView textView = context.loadingText;
                if (textView != null) {
                    textView.setText(text);
                }
                context.showStatusMessage(UiStrings.format("코드 불러오는 중... ({0}/{1})", uiState.element, 5));
                return;
            case 3:
                MainActivity activity = (MainActivity) this.first;
                Ref.ObjectRef box = (Ref.ObjectRef) this.second;
                // Clears the loading flag first and records the load outcome before touching
                // views, so these flags are already set when the overlay is torn down.
                activity.codeLoading = false;
                activity.codeLoaded = ((LoadResult) box.element).success;
                View frameContainer = activity.loadingOverlay;
                if (frameContainer != null) {
                    ViewParent parent = frameContainer.getParent();
                    // A parent that is not a ViewGroup is treated as no parent, so the frame is
                    // only detached when it can actually be removed.
                    if (!(parent instanceof ViewGroup)) {
                        parent = null;
                    }
                    ViewGroup viewGroup = (ViewGroup) parent;
                    if (viewGroup != null) {
                        viewGroup.removeView(frameContainer);
                    }
                    // Dropping both references marks the loading overlay as gone; later progress
                    // updates see a null status text and skip setting it.
                    activity.loadingOverlay = null;
                    activity.loadingText = null;
                }
                // On success the controls are enabled and the loader's own message is shown; on
                // failure the controls are disabled and a fixed message is shown instead.
                if (((LoadResult) box.element).success) {
                    activity.setControlsEnabled(true);
                    activity.showStatusMessage(((LoadResult) box.element).message);
                } else {
                    activity.setControlsEnabled(false);
                    activity.showStatusMessage(UiStrings.lookup("서버 점검 중으로 이용할 수 없습니다"));
                }
                return;
            case 4:
                Function0 action2 = (Function0) this.first;
                MainActivity context2 = (MainActivity) this.second;
                SyncResult result = null;
                try {
                    // Runs the deferred delete on the current thread, which is expected to be a
                    // background thread because the result is handed to the UI thread afterwards.
                    result = (SyncResult) action2.invoke();
                } catch (Throwable error) {
                    long revisionSnapshot = 0;
                    // The store's revision is read while holding the store instance's lock so the
                    // failure result carries a consistent revision number.
                    synchronized (AppServices.INSTANCE) {
                        revisionSnapshot = AppServices.currentRevision;
                    }
                    String message = error.getMessage();
                    if (message == null) {
                        message = "delete_failed";
                    }
                    // Builds a failed result so the UI step always receives a result: ok is false,
                    // the revision is the snapshot just taken, and the message is the error's text
                    // or "delete_failed".
                    result = new SyncResult(false, false, "", revisionSnapshot, false, 0, message);
                }
                // Re-posts this same class with kind 5 on the UI thread, carrying the result as
                // the first operand and the activity as the second.
                context2.runOnUiThread(new PostedJob(result, 5, context2));
                return;
            case 5:
                SyncResult result2 = (SyncResult) this.first;
                MainActivity context3 = (MainActivity) this.second;
                if (result2.ok) {
                    // After a successful delete the selection is cleared and the homework view is
                    // rebuilt from a fresh snapshot of the store.
                    context3.selectedCharacterId = "";
                    context3.showHomework(AppServices.INSTANCE.getHomeworkData());
                    context3.showStatusMessage(UiStrings.lookup("숙제 데이터 삭제 완료"));
                } else {
                    context3.showStatusMessage(UiStrings.format("숙제 데이터 삭제 실패: {0}", result2.message));
                    // A failure that asks for a full sync triggers one with the argument true;
                    // other failures only show the message.
                    if (result2.needFullSync) {
                        context3.syncStudioData(true);
                    }
                }
                return;
            case 6:
                MainActivity hostActivity = (MainActivity) this.first;
                Throwable throwable = (Throwable) this.second;
                // Clears the busy flag and refreshes the login view before showing the error,
                // with an empty string when the throwable has no message.
                hostActivity.accountBusy = false;
                hostActivity.updateGoogleLoginView();
                String message2 = throwable.getMessage();
                if (message2 == null) {
                    message2 = "";
                }
                hostActivity.showStatusMessage(UiStrings.format("구글 로그인 실패: {0}", message2));
                return;
            case 7:
                Context context4 = (Context) this.first;
                Intent intent = (Intent) this.second;
                try {
                    // A failure to stop the service is ignored so that the process is still
                    // killed.
                    context4.stopService(intent);
                } catch (Throwable ignored) {
                }
                // Stop the service, then terminate the whole process.
                Process.killProcess(Process.myPid());
                System.exit(0);
                return;
            case 8:
                CaptureService service = (CaptureService) this.first;
                ProfileTag task = (ProfileTag) this.second;
                String startAction = CaptureService.ACTION_START;
                SessionInfo localSession = null;
                // Retry starts true, so a missing session, missing account JSON or a thrown
                // exception all leave the batch queued for another attempt; only a successful sync
                // or a skipped failure clears it.
                boolean retry = true;
                try {
                    // The preferences file name gets a region suffix, and each string read is
                    // coalesced to an empty string before use, so the session only exists when a
                    // non-blank token is stored.
                    SharedPreferences pref = service.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0);
                    String sessionToken = pref.getString("session_token", "");
                    if (sessionToken == null) {
                        sessionToken = "";
                    }
                    if (!StringsKt.isBlank(sessionToken)) {
                        String displayName = pref.getString("display_name", "");
                        if (displayName == null) {
                            displayName = "";
                        }
                        String email = pref.getString("email", "");
                        if (email == null) {
                            email = "";
                        }
                        localSession = new SessionInfo(sessionToken, displayName, email, pref.getLong("user_id", 0));
                    }
                    JSONObject accountJson = service.buildAccountJson();
                    // Syncing needs a session whose token is non-empty after trimming and a
                    // non-null account JSON; otherwise nothing is sent and retry stays true.
                    if (localSession != null && !localSession.sessionToken.trim().isEmpty() && accountJson != null) {
                        // The task's name field holds JSON array text of the changes; invalid JSON
                        // throws here and is caught below, which also leaves retry true.
                        JSONArray changes = new JSONArray(task.name);
                        // The last argument is true only when the task's mode equals "char_info",
                        // ignoring case.
                        SyncResult result3 = AppServices.INSTANCE.syncChanges(localSession.sessionToken, accountJson, changes, "char_info".equalsIgnoreCase(task.mode));
                        StringBuilder sb = new StringBuilder();
                        sb.append("homework service sync source=");
                        sb.append(task.mode);
                        sb.append(" ok=");
                        sb.append(result3.ok);
                        sb.append(" mode=");
                        sb.append(result3.mode);
                        sb.append(" rev=");
                        sb.append(result3.serverRevision);
                        sb.append(" needFull=");
                        sb.append(result3.needFullSync);
                        sb.append(" applied=");
                        sb.append(result3.applied);
                        sb.append(" msg=");
                        sb.append(result3.message);
                        sb.append(" changes=");
                        sb.append(changes.length());
                        String summary = sb.toString();

                        if (result3.ok) {
                            service.appendLog(summary);
                            retry = false;
                        } else {
                            service.appendLog(summary);
                            // A failed sync is retried unless the result is marked skipped.
                            retry = !result3.skipped;
                        }
                    }
                } catch (Throwable throwable2) {
                    service.appendLog("homework service sync failed: " + throwable2.getClass().getSimpleName() + " " + throwable2.getMessage());
                }
                long delayMs = 0;
                // The sending flag is cleared and the retry is queued under the queue
                // lock so that queue access stays consistent with other users of that lock.
                synchronized (service.homeworkQueueLock) {
                    service.homeworkSending = false;
                    // Requeue the batch with a growing delay while attempts remain.
                    if (retry && task.concurrency < 10) {
                        // The concurrency field works as the attempt counter: a task at 9 requeues
                        // as 10, and one already at 10 is dropped.
                        ProfileTag retryTask = new ProfileTag(task.concurrency + 1, task.name, task.mode);
                        service.homeworkQueue.addFirst(retryTask);
                        // The delay is one second per attempt, capped at 30 seconds; for example a
                        // task at 2 requeues at 3 with a 3000 ms delay.
                        delayMs = Math.min(30000L, Math.max(1, retryTask.concurrency) * 1000L);
                    }
                }
                // With a retry pending, a kind-10 overlay task is scheduled after the delay; a
                // rejected schedule is swallowed and the retried task stays at the head of the
                // queue. With no retry, the next pending task is drained right away.
                if (delayMs > 0) {
                    try {
                        service.scheduler.schedule(new OverlayTask(service, 10), delayMs, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException ignored) {
                    }
                } else {
                    service.drainPendingTask();
                }
                return;
            case 9:
                CaptureService overlayService = (CaptureService) this.first;
                ArrayList nextLines = (ArrayList) this.second;
                // Without the list view, container and button row there is nowhere to draw, so the
                // update is dropped.
                if (overlayService.buffRoot == null || overlayService.buffVerticalList == null || overlayService.buffHorizontalList == null) {
                    return;
                }
                overlayService.buffVerticalList.removeAllViews();
                overlayService.buffHorizontalList.removeAllViews();
                // Horizontal mode shows the card scroller and hides the log scroll; any other mode
                // does the reverse (8 is GONE, 0 is VISIBLE).
                boolean isHorizontal = "horizontal".equals(overlayService.buffOverlayLayoutMode);
                View view2 = overlayService.buffVerticalScroll;
                if (view2 != null) {
                    view2.setVisibility(isHorizontal ? 8 : 0);
                }
                View view3 = overlayService.cardScroller;
                if (view3 != null) {
                    view3.setVisibility(isHorizontal ? 0 : 8);
                }
                // Settings are clamped before use: row height 24 to 96 dp, items per row 1 to 6,
                // cell width 64 to 240 dp, horizontal rows 1 to 4.
                int rowHeight = overlayService.dpToPx(Math.max(24, Math.min(96, overlayService.buffOverlayRowHeightDp)));
                int itemsPerRow = Math.max(1, Math.min(6, overlayService.buffOverlayItemsPerRow));
                int cellWidth = overlayService.dpToPx(Math.max(64, Math.min(240, overlayService.buffOverlayCellWidthDp)));
                int horizontalRows = Math.max(1, Math.min(4, overlayService.buffOverlayHorizontalRows));
                ArrayList visibleCards = new ArrayList<>();
                int active = 0;
                Iterator<BuffView> iterator = nextLines.iterator();
                while (iterator.hasNext()) {
                    BuffView buffView = iterator.next();
                    // The active count covers every incoming card, including ones hidden by the
                    // hide-inactive setting.
                    if (buffView.active) {
                        active++;
                    }
                    // When inactive cards are hidden, a card still shows if it is active or
                    // cooling down.
                    if (!overlayService.buffOverlayHideInactive || buffView.active || buffView.cooldown) {
                        visibleCards.add(buffView);
                    }
                }
                boolean hasVisibleCards = !visibleCards.isEmpty();
                int rows;
                // With no visible cards a single "-" placeholder is added to whichever parent the
                // layout mode uses, and it counts as one row for height.
                if (!hasVisibleCards) {
                    TextView empty = new TextView(overlayService);
                    empty.setText("-");
                    empty.setTextColor(overlayService.getColor(R.color.lay_overlay_muted));
                    empty.setTextSize(2, 12.0f);
                    empty.setPadding(overlayService.dpToPx(8), overlayService.dpToPx(8), overlayService.dpToPx(8), overlayService.dpToPx(8));
                    overlayService.attachDragListener(empty);
                    if (isHorizontal) {
                        overlayService.buffHorizontalList.addView(empty);
                    } else {
                        overlayService.buffVerticalList.addView(empty);
                    }
                    rows = 1;
                } else if (isHorizontal) {
                    // Horizontal mode stacks up to horizontalRows cards per column and adds
                    // columns side by side; 7 cards with 3 rows give columns of 3, 3 and 1, so
                    // rows is 3.
                    rows = Math.min(horizontalRows, visibleCards.size());
                    int from = 0;
                    while (from < visibleCards.size()) {
                        LinearLayout column = new LinearLayout(overlayService);
                        column.setOrientation(1);
                        overlayService.attachDragListener(column);
                        LinearLayout.LayoutParams columnLp = new LinearLayout.LayoutParams(cellWidth, -2);
                        columnLp.setMargins(0, 0, overlayService.dpToPx(5), 0);
                        overlayService.buffHorizontalList.addView(column, columnLp);
                        int end = Math.min(visibleCards.size(), from + horizontalRows);
                        for (int index = from; index < end; index++) {
                            FrameLayout card = overlayService.buildCard((BuffView) visibleCards.get(index), rowHeight, true);
                            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, rowHeight);
                            if (index > from) {
                                cardLp.setMargins(0, overlayService.dpToPx(5), 0, 0);
                            }
                            column.addView(card, cardLp);
                        }
                        from += horizontalRows;
                    }
                } else {
                    // Vertical mode fills rows of itemsPerRow equal-weight cards; 7 cards at 3 per
                    // row give rows of 3, 3 and 1, so rows is ceil(7/3) = 3.
                    rows = (int) Math.ceil(visibleCards.size() / (double) itemsPerRow);
                    int from2 = 0;
                    while (from2 < visibleCards.size()) {
                        LinearLayout rowLayout = new LinearLayout(overlayService);
                        rowLayout.setOrientation(0);
                        rowLayout.setGravity(16);
                        overlayService.attachDragListener(rowLayout);
                        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, rowHeight);
                        rowLp.setMargins(0, 0, 0, overlayService.dpToPx(5));
                        overlayService.buffVerticalList.addView(rowLayout, rowLp);
                        int end2 = Math.min(visibleCards.size(), from2 + itemsPerRow);
                        for (int index = from2; index < end2; index++) {
                            FrameLayout card2 = overlayService.buildCard((BuffView) visibleCards.get(index), rowHeight, false);
                            LinearLayout.LayoutParams weightLp = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (index > from2) {
                                weightLp.setMargins(overlayService.dpToPx(5), 0, 0, 0);
                            }
                            rowLayout.addView(card2, weightLp);
                        }
                        from2 += itemsPerRow;
                    }
                }
                View targetScroller = isHorizontal ? overlayService.cardScroller : overlayService.buffVerticalScroll;
                if (targetScroller != null) {
                    int screenHeight = overlayService.getResources().getDisplayMetrics().heightPixels;
                    int minHeight = Math.max(overlayService.dpToPx(28), rowHeight);
                    int maxHeight = Math.max(overlayService.dpToPx(96), (int) (screenHeight * 0.7f));
                    // Horizontal height is rows of card height plus a 5 dp gap between them;
                    // vertical height counts a 5 dp bottom margin on every row, matching the
                    // margins set on each row above.
                    int rowsPx = isHorizontal ? (rows * rowHeight) + (overlayService.dpToPx(5) * Math.max(0, rows - 1)) : (overlayService.dpToPx(5) + rowHeight) * rows;
                    if (rowsPx < rowHeight) {
                        rowsPx = rowHeight;
                    }
                    // An explicit overlay height is clamped between max(28 dp, row height) and
                    // max(96 dp, 70% of screen height); with no explicit height the content height
                    // is used, capped at max(96 dp, 42% of screen height).
                    int targetHeight = overlayService.buffOverlayHeight > 0 ? Math.max(minHeight, Math.min(maxHeight, overlayService.buffOverlayHeight)) : Math.min(Math.max(overlayService.dpToPx(96), (int) (screenHeight * 0.42f)), rowsPx);
                    ViewGroup.LayoutParams params = targetScroller.getLayoutParams();
                    // Layout params are only reassigned when the height changes, which avoids
                    // requesting a layout on every update.
                    if (params != null && params.height != targetHeight) {
                        params.height = targetHeight;
                        targetScroller.setLayoutParams(params);
                    }
                }
                TextView textView2 = overlayService.summaryText;
                if (textView2 != null) {
                    // Zero or fewer active cards show a fixed label; otherwise the count is
                    // appended to the label text.
                    textView2.setText(active <= 0 ? UiStrings.lookup("활성 0") : UiStrings.lookup("활성 ") + active);
                }
                return;
            default:
                ((ChunkHeader) this.first).applyTypeface((Typeface) this.second);
                return;
        }
    }
}
