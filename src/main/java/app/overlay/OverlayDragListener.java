/*
 * Lets the user drag a floating overlay window and still tap it. On down it records the window
 * position and raw touch point. On move it shifts the window by the finger's offset. On up it
 * saves the layout and runs clickAction if the finger never went past touchSlop. The mode picks
 * which view is moved: 0 moves the buff list, 1 moves minimapRoot and any other value moves
 * headerView2. Each mode also has its own refresh call, rounding, clamping and layout-saving step.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.m1i.lli.capture.CaptureService;

public final class OverlayDragListener implements View.OnTouchListener {
    public final CaptureService service;
    public final WindowManager.LayoutParams layoutParams;
    public final int touchSlop;
    public final Runnable clickAction;
    /**
     * Gesture state shared between calls: set on down, read on each move, and moved is read again
     * on up.
     */
    public int startX;
    public int startY;
    public float touchDownRawX;
    public float touchDownRawY;
    public boolean moved;
    public final int mode;

    public OverlayDragListener(CaptureService service, WindowManager.LayoutParams layoutParams, int touchSlop, Runnable clickAction, int mode) {
        this.mode = mode;
        this.service = service;
        this.layoutParams = layoutParams;
        this.touchSlop = touchSlop;
        this.clickAction = clickAction;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int screenHeight;
        int screenWidth;
        int dy;
        int dx3;
        Runnable runnable = clickAction;
        switch (mode) {
            case 0: {
                WindowManager.LayoutParams layoutParams = this.layoutParams;
                // Action 0 is down, 2 is move and 1 is up, following the MotionEvent constants.
                if (event.getAction() == 0) {
                    // Mode 0 schedules refresh D on down, move and up alike.
                    this.service.scheduleRefreshD();
                    this.startX = layoutParams.x;
                    this.startY = layoutParams.y;
                    this.touchDownRawX = event.getRawX();
                    this.touchDownRawY = event.getRawY();
                    this.moved = false;
                } else if (event.getAction() == 2) {
                    this.service.scheduleRefreshD();
                    // Casting truncates toward zero, so an offset of 4.9 pixels becomes 4.
                    dx3 = (int)(event.getRawX() - this.touchDownRawX);
                    dy = (int)(event.getRawY() - this.touchDownRawY);
                    // Once set, moved stays true until the next down, even if the finger returns.
                    if (Math.abs(dx3) > this.touchSlop || Math.abs(dy) > this.touchSlop) {
                        this.moved = true;
                    }
                    screenWidth = this.service.getResources().getDisplayMetrics().widthPixels;
                    screenHeight = this.service.getResources().getDisplayMetrics().heightPixels;
                    // Keeps a 42 dp square inside the screen. For example, if the width is 1080
                    // and dpToPx(42) is 126, x is held within 0 to 954, so startX 900 plus dx 100
                    // gives 954.
                    layoutParams.x = Math.max(0, Math.min(Math.max(0, (screenWidth - this.service.dpToPx(42))), this.startX + dx3));
                    layoutParams.y = Math.max(0, Math.min(Math.max(0, (screenHeight - this.service.dpToPx(42))), this.startY + dy));
                    if (this.service.windowManager != null && this.service.buffRoot != null) {
                        this.service.windowManager.updateViewLayout(this.service.buffRoot, layoutParams);
                    }
                } else {
                    // Other actions, such as cancel, are not consumed.
                    if (event.getAction() != 1) return false;
                    this.service.scheduleRefreshD();
                    // The layout is saved before the click action runs.
                    CaptureService.saveBuffOverlayPosition(this.service, layoutParams);
                    if (!this.moved && runnable != null) {
                        runnable.run();
                    }
                } 
                return true;
            }
            case 1: {
                WindowManager.LayoutParams layoutParams = this.layoutParams;
                if (event.getAction() == 0) {
                    // Mode 1 schedules refresh E only on down.
                    this.service.scheduleRefreshE();
                    this.startX = layoutParams.x;
                    this.startY = layoutParams.y;
                    this.touchDownRawX = event.getRawX();
                    this.touchDownRawY = event.getRawY();
                    this.moved = false;
                } else if (event.getAction() == 2) {
                    // Rounds rather than truncates, so 4.6 pixels becomes 5.
                    dx3 = Math.round(event.getRawX() - this.touchDownRawX);
                    dy = Math.round(event.getRawY() - this.touchDownRawY);
                    if (Math.abs(dx3) > this.touchSlop || Math.abs(dy) > this.touchSlop) {
                        this.moved = true;
                    }
                    screenWidth = this.service.getResources().getDisplayMetrics().widthPixels;
                    screenHeight = this.service.getResources().getDisplayMetrics().heightPixels;
                    layoutParams.x = Math.max(0, Math.min(Math.max(0, (screenWidth - this.service.dpToPx(42))), this.startX + dx3));
                    layoutParams.y = Math.max(0, Math.min(Math.max(0, (screenHeight - this.service.dpToPx(42))), this.startY + dy));
                    if (this.service.windowManager != null && this.service.minimapRoot != null) {
                        this.service.windowManager.updateViewLayout(this.service.minimapRoot, layoutParams);
                    }
                } else {
                    if (event.getAction() != 1) return false;
                    // Saves the secondary layout for the close button before any click action.
                    CaptureService.saveMinimapPosition(this.service, layoutParams);
                    if (!this.moved && runnable != null) {
                        runnable.run();
                    }
                } 
                return true;
            }
        }
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        if (event.getAction() == 0) {
            // The default mode schedules refresh C on down and move.
            this.service.scheduleRefreshC();
            this.startX = layoutParams.x;
            this.startY = layoutParams.y;
            this.touchDownRawX = event.getRawX();
            this.touchDownRawY = event.getRawY();
            this.moved = false;
        } else if (event.getAction() == 2) {
            this.service.scheduleRefreshC();
            dx3 = (int)(event.getRawX() - this.touchDownRawX);
            dy = (int)(event.getRawY() - this.touchDownRawY);
            // The window stays put until the slop is exceeded, so small finger jitter never moves
            // it.
            if (!this.moved && (Math.abs(dx3) > this.touchSlop || Math.abs(dy) > this.touchSlop)) {
                this.moved = true;
            }
            if (this.moved) {
                // Unlike modes 0 and 1, the position is not clamped to the screen.
                layoutParams.x = this.startX + (int)(event.getRawX() - this.touchDownRawX);
                layoutParams.y = this.startY + (int)(event.getRawY() - this.touchDownRawY);
                if (this.service.windowManager != null && this.service.headerView2 != null) {
                    this.service.windowManager.updateViewLayout(this.service.headerView2, layoutParams);
                }
            }
        } else {
            // Unlike modes 0 and 1, this mode consumes every other action.
            if (event.getAction() != 1) return true;
            if (!this.moved && runnable != null) {
                runnable.run();
            }
            // Here the click action runs before the tertiary layout is saved, the reverse of the
            // other modes.
            CaptureService.saveStatsOverlayPosition(this.service, layoutParams);
        }
        return true;
    }
}
