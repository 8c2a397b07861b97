/*
 * Shows and hides a single floating ball view as an overlay window. The state lives in two static
 * fields, so at most one ball exists per process, and showFloatBall does nothing while one is
 * already held. showFloatBall places the ball near the right edge a fifth of the way down, picks a
 * window type from the target SDK and overlay permission, and adds the view, clearing the static
 * reference when it cannot be shown. hideFloatBall removes the view and clears the reference so
 * the next show builds a new one.
 */
package floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.floatball.FloatBallView;

/**
 * Description : 悬浮窗管理类
 */
public abstract class FloatBallManager {
    /**
     * Fetched once from the application context by getWindowManager and reused by both show and
     * hide.
     */
    private static WindowManager windowManager;
    /**
     * Non-null while a ball is attached; reset to null after hiding or after a failed add.
     */
    private static FloatBallView floatBallView;

    /**
     * 显示悬浮球
     */
    public static void showFloatBall(Context context) {
        if (floatBallView == null) {
            // This local shadows the static field but holds the same cached manager.
            WindowManager windowManager = getWindowManager(context);
            ScreenUtils.setCustomDensity(context);

            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            floatBallView = new FloatBallView(context);

            //设置参数
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // With LEFT|TOP gravity, x is the ball's left edge, so it sits one dimension-resource
            // width in from the right; a 1920-pixel screen and a 100-pixel dimension give x =
            // 1820.
            layoutParams.x = screenWidth - context.getResources().getDimensionPixelSize(2131102254);
            // A 1080-pixel-high screen gives y = 216.
            layoutParams.y = screenHeight / 5;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            boolean overlayAllowed = true;
            // Below API 23 no runtime overlay check exists, so overlayAllowed stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlayAllowed = Settings.canDrawOverlays(context);
            }
            // Targets of 26 or later take TYPE_APPLICATION_OVERLAY, older targets TYPE_PHONE;
            // without permission both drop the view and return before adding it, so a later call
            // can show the ball once the permission is granted.
            if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
                if (overlayAllowed) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    MyLog.e("floatwin", "overlay error!");
                    floatBallView = null;
                    return;
                }
            } else {
                if (overlayAllowed) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    MyLog.e("floatwin", "overlay error!");
                    floatBallView = null;
                    return;
                }
            }
            layoutParams.format = PixelFormat.RGBA_8888;
            // NOT_FOCUSABLE leaves key input with the window below, and NOT_TOUCH_MODAL lets
            // touches outside the ball reach the windows behind it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            floatBallView.setLayoutParams(layoutParams);
            // On failure one retry is made as TYPE_TOAST; if that retry fails too, the view is
            // dropped so a later call can try again.
            try {
                windowManager.addView(floatBallView, layoutParams);
            } catch (Exception e) {
                //添加失败时改用TYPE_TOAST重新添加
                MyLog.e("QuavaDor", "create type_system_alert error!!");
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                try {
                    // Removal is tried in case the failed add left the view attached; any error
                    // from it is ignored.
                    windowManager.removeView(floatBallView);
                } catch (Exception e2) {

                }
                try {
                    windowManager.addView(floatBallView, layoutParams);
                } catch (Exception e2) {
                    floatBallView = null;
                }
            }
        }
    }

    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * 隐藏悬浮球
     *
     * @param context 上下文参数
     */
    public static void hideFloatBall(Context context) {
        // Does nothing when no ball is held.
        if (floatBallView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(floatBallView);
            // Clearing the field lets a later showFloatBall create a fresh view.
            floatBallView = null;
        }
    }
}
