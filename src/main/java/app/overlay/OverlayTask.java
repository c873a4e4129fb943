/*
 * Runs one overlay or housekeeping job for a CaptureService, chosen by taskId when run is called.
 * The service owns all the shared state: window manager, main handler, cached child views, shown
 * and collapsed flags, stored sizes and positions. This class only reads and writes those fields.
 * Each show routine follows the same order: inflate a layout, cache its children into service
 * fields, build LayoutParams clamped to the screen, attach listeners, call addView, set the shown
 * flag, then start the tickers. Each hide routine removes the view, cancels callbacks, nulls the
 * cached views and clears the flag. Other jobs toggle visibility or width, replay aged pending
 * damage entries, or load verified upload maps.
 */
package app.overlay;

import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.MiniMapOverlayView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.binary.AppDataUtils;
import app.binary.UiStrings;

/**
 * taskId is final, so one instance always performs the same job. That lets it be posted to
 * mainHandler or handed to a listener repeatedly, and removed again by reference, as the hide
 * routines do with buffChromeHideTask, minimapChromeHideTask and statsActionsHideTask.
 */
public final class OverlayTask implements Runnable {
   /**
    * Only 0 to 20 have their own case in run. Any other value, negative ones included, falls to
    * the default branch, which shows the buff overlay.
    */
   public final int taskId;
   public final CaptureService service;

   public OverlayTask(CaptureService service, int taskId) {
      this.taskId = taskId;
      this.service = service;
   }

   /**
    * Does nothing while buffRoot is non-null, so repeated calls never add a second window. On
    * failure, the catch block leaves buffRoot null again so that a later call can retry the
    * whole setup.
    */
   private final void showBuffOverlay() {
      CaptureService service = this.service;
      OverlayTicker ticker = service.overlayTicker;
      Handler handler = service.mainHandler;
      AtomicBoolean shown = service.buffOverlayEnabled;
      if (service.buffRoot == null) {
         try {
            // The window manager is fetched lazily and cached on the service. If the system still
            // returns null, the method returns before any view is inflated, and buffRoot stays
            // null.
            if (service.windowManager == null) {
               service.windowManager = (WindowManager) service.getSystemService("window");
            }

            if (service.windowManager == null) {
               return;
            }

            // The assignment inside the call stores the inflated root on the service before its
            // background opacity is set from buffOpacity. Every findViewById below depends on that
            // root.
            CaptureService.setBackgroundOpacity(service.buffRoot = LayoutInflater.from(service).inflate(R.layout.overlay_buff, null, false), service.buffOpacity);
            // Every child reference is cached on the service so that the refresh and visibility
            // routines can reach it later. hideBuffOverlay nulls the same set of fields.
            service.buffBody = service.buffRoot.findViewById(R.id.buffOverlayBody);
            service.buffCollapsedIcon = (TextView) service.buffRoot.findViewById(R.id.buffOverlayCollapsed);
            service.buffChromeHandle = (TextView) service.buffRoot.findViewById(R.id.buffOverlayChromeHandle);
            service.buffTitleBar = service.buffRoot.findViewById(R.id.buffOverlayTitleBar);
            service.summaryText = (TextView) service.buffRoot.findViewById(R.id.buffOverlaySummary);
            service.buffCollapseButton = (Button) service.buffRoot.findViewById(R.id.buffOverlayCollapseButton);
            service.buffVerticalScroll = (ScrollView) service.buffRoot.findViewById(R.id.buffOverlayVerticalScroll);
            service.cardScroller = (HorizontalScrollView) service.buffRoot.findViewById(R.id.buffOverlayHorizontalScroll);
            service.buffVerticalList = (LinearLayout) service.buffRoot.findViewById(R.id.buffOverlayList);
            service.buffHorizontalList = (LinearLayout) service.buffRoot.findViewById(R.id.buffOverlayHorizontalList);
            service.buffBottomActions = service.buffRoot.findViewById(R.id.buffOverlayBottomActions);
            service.buffToggleAllBar = (TextView) service.buffRoot.findViewById(R.id.buffOverlayToggleAllBar);
            service.buffResizeHandle = service.buffRoot.findViewById(R.id.buffOverlayResizeHandle);
            // Only the body view is null-checked before the drag listener is attached. The four
            // scroll and list views below are passed to attachDragListener directly.
            View body = service.buffBody;
            if (body != null) {
               service.attachDragListener(body);
            }

            service.attachDragListener(service.buffVerticalScroll);
            service.attachDragListener(service.cardScroller);
            service.attachDragListener(service.buffVerticalList);
            service.attachDragListener(service.buffHorizontalList);
            int widthPixels = service.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = service.getResources().getDisplayMetrics().heightPixels;
            int storedWidth = service.buffOverlayWidth;
            // A stored width of zero or less means no width has been saved, so the 260dp default
            // is used instead.
            int width = storedWidth <= 0 ? service.dpToPx(260) : storedWidth;
            // The width is clamped between 96dp and 96% of the screen width, and the result is
            // saved back to buffOverlayWidth. For example, with a 1080px screen the cap is 1036. A
            // stored 2000 becomes 1036, and a stored 0 becomes dpToPx(260), provided that falls
            // inside the range.
            int clampedWidth = service.buffOverlayWidth = Math.max(service.dpToPx(96), Math.min((int) (widthPixels * 0.96F), width));
            // A collapsed overlay opens at a fixed 56dp width. Otherwise it uses the clamped
            // width. Either way, the clamped width stays stored for when the overlay is expanded.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(service.buffOverlayCollapsed.get()
                  ? service.dpToPx(56) : clampedWidth, -2, 2038, 264, -3);
            params.gravity = 8388659;
            // x is limited to the range 0 to screen width minus window width. For example, 1080px
            // wide with a 780px window gives a maximum of 300. A stored 500 becomes 300, and a
            // stored -20 becomes 0.
            params.x = Math.max(0, Math.min(Math.max(0, widthPixels - params.width), service.buffOverlayX));
            // y is bounded so that at least 80dp of space remains below the top of the window.
            // Negative results are raised to 0.
            params.y = Math.max(0, Math.min(Math.max(0, heightPixels - service.dpToPx(80)), service.buffOverlayY));
            // The integer passed to CaptureClickListener selects the click action inside that
            // class. Here 6 goes to the collapse button and 7 to the toggle-all bar.
            service.buffCollapseButton.setOnClickListener(new CaptureClickListener(6, service));
            View toggleAll = service.buffToggleAllBar;
            if (toggleAll != null) {
               toggleAll.setOnClickListener(new CaptureClickListener(7, service));
            }

            View titleBar = service.buffTitleBar;
            if (titleBar != null) {
               // The system touch slop is passed to each drag listener. The same params instance
               // is shared by these listeners and by addView below.
               int touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
               titleBar.setOnTouchListener(new OverlayDragListener(service, params, touchSlop, null, 0));
            }

            View collapsed = service.buffCollapsedIcon;
            // Task 13 clears buffOverlayCollapsed and persists that state. It is handed only to
            // the listener on the collapsed view, while the title bar listener gets null.
            Runnable expandTask = new OverlayTask(service, 13);
            if (collapsed != null) {
               int touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
               collapsed.setOnTouchListener(new OverlayDragListener(service, params, touchSlop, expandTask, 0));
            }

            View resizeHandle = service.buffResizeHandle;
            if (resizeHandle != null) {
               // The resize handle drags the window like the title bar, in mode 0 without a tap
               // action. The minimap's handle uses mode 1.
               resizeHandle.setOnTouchListener(new OverlayDragListener(service, params, ViewConfiguration.get(service).getScaledTouchSlop(), null, 0));
            }

            // addView runs only after the params and all listeners are ready. If it throws, the
            // catch block undoes the flags instead of leaving them set.
            service.windowManager.addView(service.buffRoot, params);
            shown.set(true);
            // The enabled state is saved through AppDataUtils, so it reflects the last successful
            // show or hide.
            AppDataUtils.setBuffOverlayEnabled(service, true);
            service.requestRefresh();
            service.scheduleRefreshD();
            service.startBuffRefresh();
            // Removing the ticker before posting it ensures there is only ever one pending
            // instance on the handler, even if the stats overlay already started the same ticker.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
            service.applyOverlayState(true);
         } catch (Throwable error) {
            // Only the exception class name is logged. The enabled flag and the saved setting are
            // both reset to false, so the service does not treat the overlay as visible.
            service.appendLog("buff overlay show error: ".concat(error.getClass().getSimpleName()));
            shown.set(false);
            AppDataUtils.setBuffOverlayEnabled(service, false);
            // Nulling the root makes the buffRoot guard pass on the next call, so a failed
            // show can be attempted again.
            service.buffRoot = null;
            service.applyOverlayState(true);
         }
      }

   }

   /**
    * Applies the collapsed and buffChromeVisible state to the buff overlay's views and window width without
    * rebuilding them. Every view is null-checked, so this is harmless when the overlay is not
    * shown.
    */
   private final void refreshBuffOverlayVisibility() {
      CaptureService service = this.service;
      boolean collapsed = service.buffOverlayCollapsed.get();
      boolean showActions;
      // The title bar and bottom actions appear only when the overlay is expanded and buffChromeVisible is
      // true. Task 6 sets buffChromeVisible to false and hideBuffOverlay sets it back to true.
      if (!collapsed && service.buffChromeVisible) {
         showActions = true;
      } else {
         showActions = false;
      }

      View collapsedView = service.buffCollapsedIcon;
      if (collapsedView != null) {
         // The collapsed view and the body are mutually exclusive: 0 makes a view visible, 8 makes
         // it gone.
         collapsedView.setVisibility(collapsed ? 0 : 8);
      }

      View chromeHandle = service.buffChromeHandle;
      if (chromeHandle != null) {
         // The chrome handle is hidden in both states.
         chromeHandle.setVisibility(8);
      }

      View body = service.buffBody;
      if (body != null) {
         body.setVisibility(collapsed ? 8 : 0);
      }

      View titleBar = service.buffTitleBar;
      if (titleBar != null) {
         titleBar.setVisibility(showActions ? 0 : 8);
      }

      View bottomActions = service.buffBottomActions;
      if (bottomActions != null) {
         bottomActions.setVisibility(showActions ? 0 : 8);
      }

      TextView toggleAll = service.buffToggleAllBar;
      if (toggleAll != null) {
         // The toggle-all label is set to the same fixed text on every refresh, regardless of
         // state.
         toggleAll.setText("전체 접기");
      }

      View root = service.buffRoot;
      if (root != null && service.windowManager != null) {
         try {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) root.getLayoutParams();
            if (layoutParams != null) {
               int width;
               // For example, collapsed gives 56dp. Expanded with a stored width of 0 gives the
               // 260dp default, and a stored width below 96dp is raised to 96dp. Only that floor
               // is applied here, not the 96% screen cap used when the overlay is shown.
               if (collapsed) {
                  width = service.dpToPx(56);
               } else {
                  int minWidth = service.dpToPx(96);
                  int storedWidth = service.buffOverlayWidth;
                  width = Math.max(minWidth, storedWidth <= 0 ? service.dpToPx(260) : storedWidth);
               }

               layoutParams.width = width;
               // updateViewLayout may throw if the window has already been detached. Such errors
               // are ignored, because the visibility changes above have already been applied.
               service.windowManager.updateViewLayout(service.buffRoot, layoutParams);
            }
         } catch (Throwable ignored) {
         }
      }

   }

   /**
    * Removes the buff overlay window and resets every cached buff view and flag. The same cleanup
    * runs whether removeView succeeds or throws, so the service never keeps references to a
    * half-removed view.
    */
   private final void hideBuffOverlay() {
      CaptureService service = this.service;
      OverlayTicker ticker = service.overlayTicker;
      AtomicBoolean statsShown = service.statsOverlayShown;
      AtomicBoolean shown = service.buffOverlayEnabled;
      OverlayTask trackerTask = service.buffChromeHideTask;
      Handler handler = service.mainHandler;

      try {
         ViewManager manager = service.windowManager;
         if (manager != null) {
            View root = service.buffRoot;
            if (root != null) {
               manager.removeView(root);
            }
         }
      } catch (Throwable error) {
         handler.removeCallbacks(trackerTask);
         service.buffRoot = null;
         service.buffBody = null;
         service.buffCollapsedIcon = null;
         service.buffChromeHandle = null;
         service.buffTitleBar = null;
         service.summaryText = null;
         service.buffCollapseButton = null;
         service.buffVerticalScroll = null;
         service.cardScroller = null;
         service.buffVerticalList = null;
         service.buffHorizontalList = null;
         service.buffBottomActions = null;
         service.buffToggleAllBar = null;
         service.buffResizeHandle = null;
         shown.set(false);
         // buffChromeVisible is reset to true, so the next show starts with the title bar and bottom actions
         // visible.
         service.buffChromeVisible = true;
         AppDataUtils.setBuffOverlayEnabled(service, false);
         // statsOverlayShown marks the stats overlay as shown. The shared ticker is stopped only when the
         // stats overlay is not still using it.
         if (!statsShown.get()) {
            handler.removeCallbacks(ticker);
         }

         service.applyOverlayState(true);
         return;
      }

      // The tracker task is cancelled before the views it may touch are nulled.
      handler.removeCallbacks(trackerTask);
      service.buffRoot = null;
      service.buffBody = null;
      service.buffCollapsedIcon = null;
      service.buffChromeHandle = null;
      service.buffTitleBar = null;
      service.summaryText = null;
      service.buffCollapseButton = null;
      service.buffVerticalScroll = null;
      service.cardScroller = null;
      service.buffVerticalList = null;
      service.buffHorizontalList = null;
      service.buffBottomActions = null;
      service.buffToggleAllBar = null;
      service.buffResizeHandle = null;
      shown.set(false);
      service.buffChromeVisible = true;
      AppDataUtils.setBuffOverlayEnabled(service, false);
      // Same rule as the error branch: the ticker belongs to both the buff and stats overlays, and
      // is cancelled only when neither is shown.
      if (!statsShown.get()) {
         handler.removeCallbacks(ticker);
      }

      service.applyOverlayState(true);
   }

   /**
    * Builds and shows the minimap overlay once, guarded by minimapRoot, which holds the inflated
    * root. It uses its own ticker (miniMapTicker), separate from the ticker shared by the buff and
    * stats overlays.
    */
   private final void showMinimapOverlay() {
      CaptureService service = this.service;
      OverlayTicker ticker = service.miniMapTicker;
      Handler handler = service.mainHandler;
      AtomicBoolean shown = service.minimapOverlayEnabled;
      AtomicBoolean collapsed = service.minimapCollapsed;
      if (service.minimapRoot == null) {
         try {
            if (service.windowManager == null) {
               service.windowManager = (WindowManager) service.getSystemService("window");
            }

            if (service.windowManager == null) {
               return;
            }

            // The minimap settings are loaded before any stored size, position, opacity or zoom is
            // read below.
            service.loadMinimapSettings();
            service.minimapBody = (service.minimapRoot = LayoutInflater.from(service).inflate(R.layout.overlay_minimap, null, false))
                  .findViewById(R.id.minimapOverlayBody);
            service.minimapCollapsedIcon = (TextView) service.minimapRoot.findViewById(R.id.minimapOverlayCollapsed);
            service.minimapTitleBar = service.minimapRoot.findViewById(R.id.minimapOverlayTitleBar);
            service.minimapControls = service.minimapRoot.findViewById(R.id.minimapOverlayControls);
            service.minimapHideButton = (Button) service.minimapRoot.findViewById(R.id.minimapOverlayHideButton);
            service.minimapCollapseButton = (Button) service.minimapRoot.findViewById(R.id.minimapOverlayCollapseButton);
            service.minimapZoomOutButton = (Button) service.minimapRoot.findViewById(R.id.minimapOverlayZoomOutButton);
            service.minimapZoomInButton = (Button) service.minimapRoot.findViewById(R.id.minimapOverlayZoomInButton);
            service.minimapPinButton = (Button) service.minimapRoot.findViewById(R.id.minimapOverlayPinButton);
            service.minimapCenterButton = (Button) service.minimapRoot.findViewById(R.id.minimapOverlayCenterButton);
            service.miniMapView = (MiniMapOverlayView) service.minimapRoot.findViewById(R.id.minimapOverlayCanvas);
            service.minimapResizeHandle = service.minimapRoot.findViewById(R.id.minimapOverlayResizeHandle);
            View root = service.minimapRoot;
            if (root != null) {
               // Window alpha comes from a clamped percentage. For example, an opacity of 80 gives
               // an alpha of 0.8. The map's own opacity is set separately on the canvas.
               root.setAlpha(CaptureService.clampPercent(service.minimapOverlayOpacity) / 100.0F);
            }

            MiniMapOverlayView mapView = service.miniMapView;
            if (mapView != null) {
               mapView.setMapOpacityPercent(service.minimapMapOpacity);
            }

            int widthPixels = service.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = service.getResources().getDisplayMetrics().heightPixels;
            int minWidth = service.dpToPx(210);
            int minHeight = service.dpToPx(180);
            // Each maximum is raised to at least its minimum, so on a very narrow screen the range
            // collapses to the minimum instead of inverting. For example, with 600px × 0.96 = 576
            // and a 630px minimum, the maximum becomes 630.
            int maxWidth = Math.max(minWidth, (int) (widthPixels * 0.96F));
            int maxHeight = Math.max(minHeight, (int) (heightPixels * 0.92F));
            int storedWidth = service.minimapOverlayWidth;
            // minimapOverlayWidth holds the stored expanded width and minimapOverlayHeight the stored height.
            // Zero or less selects the 280dp × 300dp defaults, and both clamped results are
            // written back.
            service.minimapOverlayWidth = Math.max(minWidth, Math.min(maxWidth, storedWidth <= 0 ? service.dpToPx(280) : storedWidth));
            int storedHeight = service.minimapOverlayHeight;
            service.minimapOverlayHeight = Math.max(minHeight, Math.min(maxHeight, storedHeight <= 0 ? service.dpToPx(300) : storedHeight));
            // A collapsed minimap is a 54dp square. When expanded, it uses the stored width and
            // height.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(collapsed.get() ? service.dpToPx(54) : service.minimapOverlayWidth,
                  collapsed.get() ? service.dpToPx(54) : service.minimapOverlayHeight, 2038, 264, -3);
            params.gravity = 8388659;
            // Both x and y are bounded using the 54dp collapsed size, not the expanded size.
            // minimapOverlayX supplies the stored x.
            params.x = Math.max(0, Math.min(Math.max(0, widthPixels - service.dpToPx(54)), service.minimapOverlayX));
            params.y = Math.max(0, Math.min(Math.max(0, heightPixels - service.dpToPx(54)), service.minimapOverlayY));
            // The params are kept on the service until hideMinimapOverlay clears
            // overlayLayoutParams.
            service.overlayLayoutParams = params;
            View titleBar = service.minimapTitleBar;
            if (titleBar != null) {
               int touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
               titleBar.setOnTouchListener(new OverlayDragListener(service, params, touchSlop, null, 1));
            }

            View collapsedView = service.minimapCollapsedIcon;
            // Task 14 clears minimapCollapsed and re-lays out the window. It is handed only to the
            // collapsed view's drag listener.
            Runnable expandTask = new OverlayTask(service, 14);
            if (collapsedView != null) {
               int touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
               collapsedView.setOnTouchListener(new OverlayDragListener(service, params, touchSlop, expandTask, 1));
            }

            service.minimapCollapseButton.setOnClickListener(new CaptureClickListener(8, service));
            service.minimapHideButton.setOnClickListener(new CaptureClickListener(9, service));
            MiniMapOverlayView canvas = service.miniMapView;
            float zoomScale = service.minimapZoomScale;
            boolean followSelf = service.minimapFollowSelf.get();
            // Zoom is kept within 1x..20x.
            canvas.zoomScale = Math.max(1.0F, Math.min(20.0F, zoomScale));
            // These fields are assigned directly on the canvas, so invalidate is needed to redraw
            // it with the new zoom and follow setting.
            canvas.followSelf = followSelf;
            canvas.invalidate();
            service.miniMapView.setViewportListener(new RelayMessageHandler(service));
            service.miniMapView.setChromeListener(new ServiceChromeListener(service));
            // Zoom out, zoom in, pin and center use click actions 10 to 13. Collapse and hide use
            // 8 and 9 above.
            service.minimapZoomOutButton.setOnClickListener(new CaptureClickListener(10, service));
            service.minimapZoomInButton.setOnClickListener(new CaptureClickListener(11, service));
            service.minimapPinButton.setOnClickListener(new CaptureClickListener(12, service));
            service.minimapCenterButton.setOnClickListener(new CaptureClickListener(13, service));
            service.refreshToggleButton();
            service.minimapResizeHandle.setOnTouchListener(new OverlayDragListener(service, params, ViewConfiguration.get(service).getScaledTouchSlop(), null, 1));
            // The layout is updated while the view is still detached, so the window is added with
            // its final size and visibility.
            service.updateOverlayLayout();
            service.windowManager.addView(service.minimapRoot, params);
            shown.set(true);
            service.refreshMiniMap();
            // The minimap ticker is removed before posting it, so there is only one pending
            // instance.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
            service.scheduleRefreshE();
            service.applyOverlayState(true);
         } catch (Throwable error) {
            // Unlike the other overlays, the log also includes the exception message. The saved
            // enabled setting is not changed here.
            service.appendLog("minimap overlay show error: " + error.getClass().getSimpleName() + " " + error.getMessage());
            shown.set(false);
            service.minimapRoot = null;
            service.applyOverlayState(true);
         }
      }

   }

   /**
    * Removes the minimap window, stops its ticker and refresh task, saves the current zoom and
    * follow mode, and clears every cached minimap view.
    */
   private final void hideMinimapOverlay() {
      CaptureService service = this.service;
      AtomicBoolean shown = service.minimapOverlayEnabled;
      AtomicBoolean followSelf = service.minimapFollowSelf;
      OverlayTask refreshTask = service.minimapChromeHideTask;
      OverlayTicker ticker = service.miniMapTicker;
      Handler handler = service.mainHandler;

      try {
         ViewManager manager = service.windowManager;
         if (manager != null) {
            View root = service.minimapRoot;
            if (root != null) {
               manager.removeView(root);
            }
         }
      } catch (Throwable ignored) {
      }

      // The minimap ticker is not shared with the other overlays, so it is always cancelled here.
      handler.removeCallbacks(ticker);
      handler.removeCallbacks(refreshTask);
      MiniMapOverlayView mapView = service.miniMapView;
      if (mapView != null) {
         // The zoom and follow state must be read from the canvas before miniMapView is nulled
         // below. Otherwise the values changed during this session would not be saved.
         service.minimapZoomScale = mapView.getZoomScale();
         followSelf.set(service.miniMapView.followSelf);
         service.saveMiniMapViewport();
      }

      service.minimapRoot = null;
      service.minimapBody = null;
      service.minimapCollapsedIcon = null;
      service.minimapTitleBar = null;
      service.minimapControls = null;
      service.minimapHideButton = null;
      service.minimapCollapseButton = null;
      service.minimapZoomOutButton = null;
      service.minimapZoomInButton = null;
      service.minimapPinButton = null;
      service.minimapCenterButton = null;
      service.miniMapView = null;
      service.minimapResizeHandle = null;
      service.overlayLayoutParams = null;
      shown.set(false);
      // minimapChromeVisible is reset to true, matching how task 14 leaves it when the minimap is expanded.
      service.minimapChromeVisible = true;
      service.applyOverlayState(true);
   }

   /**
    * Builds and shows the stats overlay when headerView2 is null and a window manager can be
    * obtained. If either check fails, it returns without changing anything.
    */
   private final void showStatsOverlay() {
      CaptureService service = this.service;
      OverlayTicker ticker = service.overlayTicker;
      Handler handler = service.mainHandler;
      AtomicBoolean shown = service.statsOverlayShown;
      // The root is read once, before the try block. A non-null value means the overlay is already
      // shown.
      View root = service.headerView2;
      try {
         if (root == null) {
            if (service.windowManager == null) {
               service.windowManager = (WindowManager) service.getSystemService("window");
            }

            if (service.windowManager != null) {
               // The inflated root is stored on headerView2, and its background opacity is taken
               // from statsOverlayOpacity.
               CaptureService.setBackgroundOpacity(service.headerView2 = LayoutInflater.from(service).inflate(R.layout.overlay_stats, null, false), service.statsOverlayOpacity);
               service.footerView = service.headerView2.findViewById(R.id.overlayTopDrag);
               service.compactRowView = service.headerView2.findViewById(R.id.overlayBody);
               service.barContainer = service.headerView2.findViewById(R.id.overlayCompactCard);
               service.addRowView = service.headerView2.findViewById(R.id.overlayCardDps);
               service.helpView = service.headerView2.findViewById(R.id.overlayCardTotalTime);
               service.buttonRowView = service.headerView2.findViewById(R.id.overlayCardRates);
               service.bodyRowView = service.headerView2.findViewById(R.id.overlayCardMonster);
               service.closeView = service.headerView2.findViewById(R.id.overlayBottomActions);
               service.dividerView = service.headerView2.findViewById(R.id.overlayClassicBlockTotal);
               service.detailView = service.headerView2.findViewById(R.id.overlayClassicBlockTime);
               service.headerView3 = service.headerView2.findViewById(R.id.overlayClassicTotalTimeDivider);
               service.badgeView = service.headerView2.findViewById(R.id.overlayClassicBlockCrit);
               service.headerView4 = service.headerView2.findViewById(R.id.overlayClassicBlockAdd);
               service.closeView2 = service.headerView2.findViewById(R.id.overlayClassicBlockPower);
               service.headerView5 = service.headerView2.findViewById(R.id.overlayClassicBlockFast);
               service.panelView = service.headerView2.findViewById(R.id.overlayCompactBlockTotal);
               service.contentView = service.headerView2.findViewById(R.id.overlayCompactBlockTime);
               service.closeView3 = service.headerView2.findViewById(R.id.overlayCompactBlockCrit);
               service.dividerView2 = service.headerView2.findViewById(R.id.overlayCompactBlockAdd);
               service.rootContentView = service.headerView2.findViewById(R.id.overlayCompactBlockPower);
               service.buffView = service.headerView2.findViewById(R.id.overlayCompactBlockFast);
               service.iconView = service.headerView2.findViewById(R.id.overlayCompactBlockAwakening);
               service.footerView2 = service.headerView2.findViewById(R.id.overlayCollapsedIcon);
               service.countText3 = (TextView) service.headerView2.findViewById(R.id.overlayToggleControlsBar);
               service.titleText = (TextView) service.headerView2.findViewById(R.id.overlayToggleAllBar);
               service.cardSlot = service.headerView2.findViewById(R.id.overlayControls);
               service.minimizeButton = (Button) service.headerView2.findViewById(R.id.overlayExpandButton);
               service.closeButton2 = (Button) service.headerView2.findViewById(R.id.overlayBtnStatsToggle);
               service.playerNameLabel = (TextView) service.headerView2.findViewById(R.id.overlayTitle);
               service.timeText = (TextView) service.headerView2.findViewById(R.id.overlayLabelDps);
               service.statsAwakeningState = (TextView) service.headerView2.findViewById(R.id.overlayAwakeningState);
               service.labelText = (TextView) service.headerView2.findViewById(R.id.overlayLabelTotal);
               service.timeText2 = (TextView) service.headerView2.findViewById(R.id.overlayLabelTime);
               service.critLabel = (TextView) service.headerView2.findViewById(R.id.overlayLabelCrit);
               service.buffLabel = (TextView) service.headerView2.findViewById(R.id.overlayLabelAdd);
               service.minimapCountText = (TextView) service.headerView2.findViewById(R.id.overlayLabelPower);
               service.subtitleLabel = (TextView) service.headerView2.findViewById(R.id.overlayLabelFast);
               service.statsDpsText = (TextView) service.headerView2.findViewById(R.id.overlayTextDps);
               service.statsDpsSubText = (TextView) service.headerView2.findViewById(R.id.overlayTextDpsSub);
               service.totalValueText = (TextView) service.headerView2.findViewById(R.id.overlayTextTotal);
               service.totalSubText = (TextView) service.headerView2.findViewById(R.id.overlayTextTotalSub);
               service.statsTimeText = (TextView) service.headerView2.findViewById(R.id.overlayTextTime);
               service.statsCritText = (TextView) service.headerView2.findViewById(R.id.overlayTextCrit);
               service.statsAddText = (TextView) service.headerView2.findViewById(R.id.overlayTextAdd);
               service.powerValueText = (TextView) service.headerView2.findViewById(R.id.overlayTextPower);
               service.statsFastText = (TextView) service.headerView2.findViewById(R.id.overlayTextFast);
               service.dpsGaugeFill = service.headerView2.findViewById(R.id.overlayDpsGaugeFill);
               service.dpsRowView = service.headerView2.findViewById(R.id.overlayMonsterHealthBlock);
               service.awakeningRowView = service.headerView2.findViewById(R.id.overlayMonsterBreakBlock);
               service.headerView2.findViewById(R.id.overlayMonsterHealthGaugeFill);
               service.monsterBreakGaugeFill = service.headerView2.findViewById(R.id.overlayMonsterBreakGaugeFill);
               service.headerView = service.headerView2.findViewById(R.id.overlayMonsterCurrentHealthSegment);
               service.clearView = service.headerView2.findViewById(R.id.overlayMonsterSelfDamageSegment);
               service.exportView = service.headerView2.findViewById(R.id.overlayMonsterOtherDamageSegment);
               service.copyView = service.headerView2.findViewById(R.id.overlayMonsterHealthRemainderSegment);
               service.monsterBreakSegment = service.headerView2.findViewById(R.id.overlayMonsterBreakSegment);
               service.monsterBreakRemainderSegment = service.headerView2.findViewById(R.id.overlayMonsterBreakRemainderSegment);
               service.monsterNameText = (TextView) service.headerView2.findViewById(R.id.overlayTextMonsterName);
               service.monsterHealthPercentText = (TextView) service.headerView2.findViewById(R.id.overlayTextMonsterHealthPercent);
               service.monsterHealthText = (TextView) service.headerView2.findViewById(R.id.overlayTextMonsterHealth);
               service.monsterDamageText = (TextView) service.headerView2.findViewById(R.id.overlayTextMonsterDamage);
               service.monsterBreakText = (TextView) service.headerView2.findViewById(R.id.overlayTextMonsterBreak);
               service.compactDpsText = (TextView) service.headerView2.findViewById(R.id.overlayCompactDps);
               service.compactAwakeningText = (TextView) service.headerView2.findViewById(R.id.overlayCompactAwakening);
               service.compactTotalText = (TextView) service.headerView2.findViewById(R.id.overlayCompactTotal);
               service.compactTimeText = (TextView) service.headerView2.findViewById(R.id.overlayCompactTime);
               service.compactCritText = (TextView) service.headerView2.findViewById(R.id.overlayCompactCrit);
               service.compactAddText = (TextView) service.headerView2.findViewById(R.id.overlayCompactAdd);
               service.compactPowerText = (TextView) service.headerView2.findViewById(R.id.overlayCompactPower);
               service.compactFastText = (TextView) service.headerView2.findViewById(R.id.overlayCompactFast);
               service.compactGaugeFill = service.headerView2.findViewById(R.id.overlayCompactGaugeFill);
               // Click actions 0 to 5 go to the toggle-controls bar, the toggle-all bar, the
               // expand button, the stats toggle, reset and timer.
               service.countText3.setOnClickListener(new CaptureClickListener(0, service));
               service.titleText.setOnClickListener(new CaptureClickListener(1, service));
               service.minimizeButton.setOnClickListener(new CaptureClickListener(2, service));
               service.closeButton2.setOnClickListener(new CaptureClickListener(3, service));
               service.headerView2.findViewById(R.id.overlayBtnReset).setOnClickListener(new CaptureClickListener(4, service));
               service.headerView2.findViewById(R.id.overlayBtnTimer).setOnClickListener(new CaptureClickListener(5, service));
               // The 260dp starting width is replaced below by the clamped stored width.
               WindowManager.LayoutParams params = new WindowManager.LayoutParams(service.dpToPx(260), -2, 2038, 264, -3);
               int widthPixels = service.getResources().getDisplayMetrics().widthPixels;
               int heightPixels = service.getResources().getDisplayMetrics().heightPixels;
               int minWidth = service.dpToPx(140);
               int maxWidth = Math.max(minWidth, (int) (widthPixels * 0.96F));
               int storedWidth = service.statsOverlayWidth;
               // The stored width is passed through clampSize and then clamped between 140dp and
               // 96% of the screen width. Zero or less selects the 260dp default. The final width
               // is written back to statsOverlayWidth.
               int width = Math.max(minWidth, Math.min(maxWidth, service.clampSize(storedWidth <= 0 ? service.dpToPx(260) : storedWidth)));
               params.width = width;
               service.statsOverlayWidth = width;
               // statsTextScale is the scale relative to the 260dp base, clamped to 0.3–6. For example, a
               // width of 520 with dpToPx(260) = 780 gives 0.67. Task 11 uses it to size the DPS
               // text.
               service.statsTextScale = Math.max(0.3F, Math.min(6.0F, (float) width / service.dpToPx(260)));
               // statsTextSizeFactor is given a floor of 0.3, so the text-size product in task 11 never
               // drops close to zero.
               service.statsTextSizeFactor = Math.max(0.3F, service.statsTextSizeFactor);
               int maxX = Math.max(0, widthPixels - params.width);
               int maxY = Math.max(0, heightPixels - service.dpToPx(80));
               // The position is clamped the same way as for the buff overlay: x against the
               // screen width minus the window width, y leaving 80dp at the bottom. statsOverlayX and
               // statsOverlayY supply the stored values.
               params.x = Math.max(0, Math.min(maxX, service.statsOverlayX));
               params.y = Math.max(0, Math.min(maxY, service.statsOverlayY));
               params.gravity = 8388659;
               // The cards share the window params for dragging. Only the collapsed icon gets a
               // tap task: task 12, which expands the overlay.
               service.attachDragHandler(service.addRowView, params, null);
               service.attachDragHandler(service.helpView, params, null);
               service.attachDragHandler(service.buttonRowView, params, null);
               service.attachDragHandler(service.bodyRowView, params, null);
               service.attachDragHandler(service.barContainer, params, null);
               service.attachDragHandler(service.footerView2, params, new OverlayTask(service, 12));
               service.headerView2.findViewById(R.id.overlayResizeHandle).setOnTouchListener(new OverlayScaleListener(service, params));
               // The view contents and visibility are refreshed before addView, so the window
               // first appears already filled in.
               service.refreshOverlays();
               service.refreshPanels();
               service.scheduleOverlayUpdate();
               service.windowManager.addView(service.headerView2, params);
               shown.set(true);
               service.scheduleRefreshC();
               // The shared ticker is restarted cleanly. The buff overlay uses the same ticker, so
               // removing it first avoids a second pending copy.
               handler.removeCallbacks(ticker);
               handler.post(ticker);
               service.refreshStatsOverlay();
               service.applyOverlayState(true);
               return;
            }
         }
         // This path is reached when the overlay is already shown or no window manager is
         // available.
         return;
      } catch (Throwable error) {
         // On failure, the shown flag and the root are reset, so the next call can try again from
         // scratch.
         service.appendLog("overlay show error: ".concat(error.getClass().getSimpleName()));
         shown.set(false);
         service.headerView2 = null;
         service.applyOverlayState(true);
         return;
      }
   }

   /**
    * Removes the stats window and cancels its refresh task. The shared ticker is stopped only if
    * the buff overlay is hidden too.
    */
   private final void hideStatsOverlay() {
      CaptureService service = this.service;
      AtomicBoolean shown = service.statsOverlayShown;
      OverlayTicker ticker = service.overlayTicker;
      AtomicBoolean buffShown = service.buffOverlayEnabled;
      OverlayTask refreshTask = service.statsActionsHideTask;
      Handler handler = service.mainHandler;

      try {
         ViewManager manager = service.windowManager;
         if (manager != null) {
            View root = service.headerView2;
            if (root != null) {
               manager.removeView(root);
            }
         }
      } catch (Throwable ignored) {
      }

      // The refresh task is cancelled before the views it updates are nulled.
      handler.removeCallbacks(refreshTask);
      // The shared ticker keeps running while the buff overlay is still shown.
      if (!buffShown.get()) {
         handler.removeCallbacks(ticker);
      }

      // Cached views are dropped so that later refreshes see null and skip them.
      service.headerView2 = null;
      service.footerView = null;
      service.compactRowView = null;
      service.barContainer = null;
      service.addRowView = null;
      service.helpView = null;
      service.buttonRowView = null;
      service.bodyRowView = null;
      service.closeView = null;
      service.dividerView = null;
      service.detailView = null;
      service.headerView3 = null;
      service.badgeView = null;
      service.headerView4 = null;
      service.closeView2 = null;
      service.headerView5 = null;
      service.panelView = null;
      service.contentView = null;
      service.closeView3 = null;
      service.dividerView2 = null;
      service.rootContentView = null;
      service.buffView = null;
      service.iconView = null;
      service.footerView2 = null;
      service.countText3 = null;
      service.titleText = null;
      service.cardSlot = null;
      service.minimizeButton = null;
      service.closeButton2 = null;
      service.playerNameLabel = null;
      service.timeText = null;
      service.statsAwakeningState = null;
      service.labelText = null;
      service.timeText2 = null;
      service.critLabel = null;
      service.buffLabel = null;
      service.minimapCountText = null;
      service.subtitleLabel = null;
      service.statsDpsSubText = null;
      service.statsDpsText = null;
      service.totalValueText = null;
      service.statsTimeText = null;
      service.statsCritText = null;
      service.statsAddText = null;
      service.powerValueText = null;
      service.statsFastText = null;
      service.totalSubText = null;
      service.dpsGaugeFill = null;
      service.dpsRowView = null;
      service.awakeningRowView = null;
      service.monsterBreakGaugeFill = null;
      service.headerView = null;
      service.clearView = null;
      service.exportView = null;
      service.copyView = null;
      service.monsterBreakSegment = null;
      service.monsterBreakRemainderSegment = null;
      service.monsterNameText = null;
      service.monsterHealthPercentText = null;
      service.monsterHealthText = null;
      service.monsterDamageText = null;
      service.monsterBreakText = null;
      service.compactDpsText = null;
      service.compactAwakeningText = null;
      service.compactTotalText = null;
      service.compactTimeText = null;
      service.compactCritText = null;
      service.compactAddText = null;
      service.compactPowerText = null;
      service.compactFastText = null;
      service.compactGaugeFill = null;
      shown.set(false);
      // statsActionsVisible is reset to true, so the next show starts with the bottom actions
      // visible. Task 5 is what sets it to false.
      service.statsActionsVisible = true;
      service.applyOverlayState(true);
   }

   /**
    * Moves pending entries that are at least 10 seconds old out of pendingDamage and passes each one
    * to recordPacket. It schedules another run while any entries remain. The cache is changed only
    * under service.pendingDamageLock, and recording happens after the lock is released.
    */
   private final void flushPendingDamage() {
      CaptureService service = this.service;
      long now = System.currentTimeMillis();
      ArrayList<PendingDamageFlush> toReplay;
      synchronized (service.pendingDamageLock) {
         toReplay = null;
         // Each map entry is keyed by a Long, and its value is a deque of timed segments. Null or
         // empty deques are removed on the spot.
         Iterator cacheIter = service.pendingDamage.entrySet().iterator();
         while (cacheIter.hasNext()) {
            Map.Entry cacheEntry = (Map.Entry) cacheIter.next();
            ArrayDeque pending = (ArrayDeque) cacheEntry.getValue();
            if (pending == null || pending.isEmpty()) {
               cacheIter.remove();
               continue;
            }
            Iterator pendingIter = pending.iterator();
            while (pendingIter.hasNext()) {
               PendingDamage segment = (PendingDamage) pendingIter.next();
               if (segment == null) {
                  // Null segments are dropped without being replayed.
                  pendingIter.remove();
                  continue;
               }
               // Entries older than 10 seconds are replayed and dropped.
               if (now - segment.timestampMs < 10000L) {
                  continue;
               }
               if (toReplay == null) {
                  toReplay = new ArrayList<>();
               }
               // For example, with now = 25000, a segment stamped 14000 is 11000 ms old, so it is
               // replayed and removed. One stamped 16000 is 9000 ms old and stays.
               toReplay.add(new PendingDamageFlush(((Long) cacheEntry.getKey()).longValue(), segment.source, segment.timestampMs));
               pendingIter.remove();
            }
            // A key is removed once all its segments are gone, so the emptiness check below really
            // does mean nothing is pending.
            if (pending.isEmpty()) {
               cacheIter.remove();
            }
         }
      }
      // Replay happens outside the synchronized block, so recordPacket runs without holding
      // service.pendingDamageLock.
      if (toReplay != null) {
         for (PendingDamageFlush pending : toReplay) {
            try {
               service.recordPacket(pending.timestampMs, pending.source, null, pending.durationMs);
            } catch (Throwable error) {
               service.appendLog("pending damage flush error: ".concat(error.getClass().getSimpleName()));
            }
         }
      }
      // The change flag is cleared after the replay, whether or not anything was flushed.
      service.pendingDamageWaiting.set(false);
      synchronized (service.pendingDamageLock) {
         // The cache is checked again under the lock. If it is empty, no further run is scheduled.
         if (service.pendingDamage.isEmpty()) {
            return;
         }
      }
      // Entries younger than 10 seconds remain, so another flush is scheduled to replay them once
      // they age.
      service.scheduleRefresh();
   }

   @Override
   public final void run() {
      switch (this.taskId) {
         case 0:
            this.showMinimapOverlay();
            return;
         case 1: {
            CaptureService service = this.service;
            ConcurrentHashMap verifiedMaps = service.verifiedUploadMaps;
            try {
               // The map is cleared and refilled only after loading succeeds, so a failed load
               // cannot leave a partial mix of old and new entries.
               Map maps = AppDataUtils.loadUploadMapRules();
               verifiedMaps.clear();
               verifiedMaps.putAll(maps);
               service.appendLog("verified battle upload maps loaded: " + maps.size());
            } catch (Throwable error) {
               // On failure the map is left empty, not stale, and the error message is logged.
               verifiedMaps.clear();
               service.appendLog("verified battle upload maps unavailable: " + error.getMessage());
            }
            return;
         }
         case 2:
            this.showStatsOverlay();
            return;
         case 3: {
            CaptureService service = this.service;
            // The overlay is shown only when the overlay-drawing permission is granted. Otherwise
            // the task does nothing.
            if (Settings.canDrawOverlays(service)) {
               service.showOverlay();
            }
            return;
         }
         case 4: {
            CaptureService service = this.service;
            // statsControlsHidden is treated as "controls hidden": it chooses both the controls row
            // visibility and which toggle label is shown.
            AtomicBoolean controlsHidden = service.statsControlsHidden;
            boolean collapsed = service.statsOverlayCollapsed.get();
            boolean compact = service.compactMode.get();
            View topDrag = service.footerView;
            if (topDrag != null) {
               topDrag.setVisibility(8);
            }

            View collapsedIcon = service.footerView2;
            if (collapsedIcon != null) {
               collapsedIcon.setVisibility(collapsed ? 0 : 8);
            }

            View body = service.compactRowView;
            if (body != null) {
               body.setVisibility(collapsed ? 8 : 0);
            }

            View compactCard = service.barContainer;
            if (compactCard != null) {
               // The compact card shows only when the overlay is expanded and compact. When that
               // is not the case, the DPS, total-time and rates cards are visible instead,
               // including while collapsed.
               compactCard.setVisibility(!collapsed && compact ? 0 : 8);
            }

            View dpsCard = service.addRowView;
            if (dpsCard != null) {
               dpsCard.setVisibility(!collapsed && compact ? 8 : 0);
            }

            View totalTimeCard = service.helpView;
            if (totalTimeCard != null) {
               totalTimeCard.setVisibility(!collapsed && compact ? 8 : 0);
            }

            View ratesCard = service.buttonRowView;
            if (ratesCard != null) {
               ratesCard.setVisibility(!collapsed && compact ? 8 : 0);
            }

            View monsterCard = service.bodyRowView;
            if (monsterCard != null) {
               // The monster card needs three things: an expanded overlay, the non-compact layout,
               // and overlayShowMonsterInfo set.
               monsterCard.setVisibility(!collapsed && !compact && service.overlayShowMonsterInfo.get() ? 0 : 8);
            }

            boolean showActions = !collapsed && service.statsActionsVisible;
            View bottomActions = service.closeView;
            if (bottomActions != null) {
               bottomActions.setVisibility(showActions ? 0 : 8);
            }

            View expandButton = service.minimizeButton;
            if (expandButton != null) {
               expandButton.setVisibility(collapsed ? 0 : 8);
            }

            View controls = service.cardSlot;
            if (controls != null) {
               // Controls show only when the overlay is expanded, the bottom actions are visible,
               // and the controls have not been hidden.
               controls.setVisibility(!collapsed && !controlsHidden.get() && showActions ? 0 : 8);
            }

            TextView toggleControls = service.countText3;
            if (toggleControls != null) {
               toggleControls.setText(controlsHidden.get() ? UiStrings.lookup("버튼 보이기")
                     : UiStrings.lookup("버튼 숨기기"));
            }

            View root = service.headerView2;
            if (root != null && service.windowManager != null) {
               try {
                  WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) root.getLayoutParams();
                  if (layoutParams != null) {
                     if (collapsed) {
                        layoutParams.width = service.dpToPx(56);
                     } else {
                        // The expanded width is re-clamped through clampSize and stored back into
                        // statsOverlayWidth. A collapsed overlay uses a fixed 56dp instead.
                        layoutParams.width = service.statsOverlayWidth = service.clampSize(service.statsOverlayWidth);
                     }
                     service.windowManager.updateViewLayout(service.headerView2, layoutParams);
                  }
               } catch (Throwable ignored) {
               }
            }
            return;
         }
         case 5: {
            CaptureService service = this.service;
            // Hiding the actions only matters while the stats overlay exists. refreshOverlays then
            // applies the new flag.
            if (service.headerView2 != null) {
               service.statsActionsVisible = false;
               service.refreshOverlays();
            }
            return;
         }
         case 6: {
            CaptureService service = this.service;
            // Clearing buffChromeVisible hides the buff title bar and bottom actions on the next visibility
            // pass.
            if (service.buffRoot != null) {
               service.buffChromeVisible = false;
               service.requestRefresh();
            }
            return;
         }
         case 7: {
            CaptureService service = this.service;
            // Applies only to a shown, expanded minimap. When collapsed or hidden, the flag is
            // left unchanged.
            if (service.minimapRoot != null && !service.minimapCollapsed.get()) {
               service.minimapChromeVisible = false;
               service.updateVisibility();
            }
            return;
         }
         case 8: {
            CaptureService service = this.service;
            boolean cleared;
            // The slots are cleared under equipmentLock, and the cached character is refreshed only when
            // clearEquipmentSlots reports that something changed.
            synchronized (service.equipmentLock) {
               cleared = service.clearEquipmentSlots();
            }
            if (cleared) {
               service.updateCachedCharacter();
            }
            return;
         }
         case 9:
            this.hideStatsOverlay();
            return;
         case 10: {
            CaptureService service = this.service;
            // Sends the queued homework changes again.
            service.retryHomeworkChanges();
            return;
         }
         case 11: {
            CaptureService service = this.service;
            if (service.statsDpsText != null) {
               // For example, with statsTextScale = 1 and statsTextSizeFactor = 1, the maximum is 46 and the
               // minimum 14. With statsTextScale = 0.3, the minimum is 0.75 × 14 = 10.5, and the maximum
               // stays at no less than 24.
               float maxSize = Math.max(24.0F, service.statsTextScale * 46.0F * service.statsTextSizeFactor);
               float minSize = Math.max(10.0F, Math.max(0.75F, service.statsTextScale) * 14.0F);
               CaptureService.applyAutoTextSize(service.statsDpsText, minSize, maxSize);
            }
            return;
         }
         case 12: {
            CaptureService service = this.service;
            // Expanding the stats overlay schedules its refresh, clears the collapsed flag, and
            // then re-applies visibility and width.
            service.scheduleRefreshC();
            service.statsOverlayCollapsed.set(false);
            service.refreshOverlays();
            return;
         }
         case 13: {
            CaptureService service = this.service;
            // Expanding the buff overlay forgets the previous tap (buffLastTapTime, the double tap's
            // first tap) before clearing the collapsed flag, then persists that state.
            service.buffLastTapTime = 0L;
            service.scheduleRefreshD();
            service.buffOverlayCollapsed.set(false);
            service.requestRefresh();
            service.persistBuffOverlayState();
            return;
         }
         case 14: {
            CaptureService service = this.service;
            // Expanding the minimap also sets minimapChromeVisible back to true before re-laying out the
            // window.
            service.minimapCollapsed.set(false);
            service.minimapChromeVisible = true;
            service.updateOverlayLayout();
            service.scheduleRefreshE();
            return;
         }
         case 15:
            this.hideMinimapOverlay();
            return;
         case 16:
            this.refreshBuffOverlayVisibility();
            return;
         case 17:
            this.hideBuffOverlay();
            return;
         case 18: {
            CaptureService service = this.service;
            service.runScheduledCheck();
            return;
         }
         case 19:
            this.flushPendingDamage();
            return;
         case 20: {
            CaptureService service = this.service;
            TextView statsToggle = service.closeButton2;
            if (statsToggle != null) {
               // The stats toggle label switches between two texts according to captureActive.
               statsToggle.setText(UiStrings.lookup(service.captureActive.get() ? "통계 중지" : "통계 시작"));
            }
            return;
         }
         default:
            // Every taskId without its own case shows the buff overlay, so a mistyped id shows
            // that overlay instead of doing nothing.
            this.showBuffOverlay();
            return;
      }
   }
}
