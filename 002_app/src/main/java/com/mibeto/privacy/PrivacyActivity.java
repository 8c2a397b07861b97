/*
 * Full-screen page that loads the URL passed in the "extra_data" intent extra into a WebView, with
 * caching off. Links followed inside the page open in the same WebView.
 */
package com.mibeto.privacy;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.sellator.quavador.R;
import com.sellator.quavador.utils.ScreenUtils;

public class PrivacyActivity extends AppCompatActivity {

    private void loadPage(String url) {
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不用缓存
        webView.loadUrl(url); // 加载url
        // Returning true after loading the URL in this view marks the navigation as handled, so it
        // does not leave the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用自己的WebView组件来响应Url加载事件，而不是使用默认浏览器器加载页面
                view.loadUrl(url);
                // 相应完成返回true
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so it takes effect before the layout is inflated.
        ScreenUtils.setCustomDensity(this);
        setContentView(R.layout.activity_privacy);
        String url = getIntent().getStringExtra("extra_data");
        loadPage(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume because these system UI flags can be cleared while the
        // activity is away; IMMERSIVE_STICKY lets a swipe show the bars only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
