/*
 * Shows a full-screen splash with an animation and the app's label, starts the speech monitor on
 * resume, and after 4 s opens Launcher and finishes. The optional "from" and "msg" extras read in
 * onCreate are passed on to Launcher, and msg is forwarded only when from is present. onStop stops
 * the animation and cancels the pending launch, so a splash left before 4 s opens Launcher only
 * after it resumes and posts the task again.
 */
package com.sellator.quavador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.sylelin.IPAnimationView;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

public class MainActivity extends Activity {
    private Context context;
    private IPAnimationView animationView;
    private String from;
    private String msg;
    private Handler handler;

    /**
     * Posted on every onResume, so the monitor start repeats each time the splash returns to the
     * foreground.
     */
    private Runnable launchAiServiceTask = new Runnable() {
        @Override
        public void run() {
            try {
                MyLog.d("Main", "launch ai service");
                SpeechUtils.startMonitorFrom(MainActivity.this.context.getApplicationContext(), "");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable launchLauncherTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            try {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this.context, Launcher.class);
                if (!TextUtils.isEmpty(MainActivity.this.from)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", MainActivity.this.from);
                    if (!TextUtils.isEmpty(MainActivity.this.msg)) {
                        bundle.putString("msg", MainActivity.this.msg);
                    }
                    intent.putExtras(bundle);
                }
                // NEW_TASK with CLEAR_TOP starts Launcher from this context and clears activities
                // above an existing Launcher; finish() then removes the splash from the back
                // stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override // android.app.Activity
    protected void onStop() {
        super.onStop();
        this.animationView.stopAnimation();
        // Only the delayed launch is cancelled; launchAiServiceTask is not removed here.
        this.handler.removeCallbacks(launchLauncherTask);
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setCustomDensity(this);
        this.context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(2131427357);
        this.animationView = (IPAnimationView) findViewById(2131231343);
        this.animationView.init(this);
        this.handler = new Handler(getMainLooper());
        this.from = null;
        this.msg = null;
        // getExtras() returns null when the intent has no extras; the resulting exception is
        // swallowed, so from and msg stay null.
        Bundle bundle = getIntent().getExtras();
        try {
            this.from = bundle.getString("from");
            if (bundle.containsKey("msg")) {
                this.msg = bundle.getString("msg");
            }
        } catch (Exception e) {
        }
        // The title text comes from the application's own label resource.
        String appLabel = this.context.getResources().getString(getApplicationInfo().labelRes);
        ((TextView) findViewById(2131231344)).setText(appLabel);
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        this.animationView.startSixFrames(1000L, 1, 0);
        handler.post(launchAiServiceTask);
        // The 4000 ms delay sets how long the splash stays up; onStop removes this callback so a
        // stopped splash never opens Launcher.
        handler.postDelayed(launchLauncherTask, 4000L);
    }
}
