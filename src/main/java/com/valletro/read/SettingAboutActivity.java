/*
 * Shows an about screen without a title bar, with its body loaded into a WebView from a remote
 * page.
 */
package com.valletro.read;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yingjie.kxx.single12689.R;

/**
 * 设置-关于我们
 */
public class SettingAboutActivity extends Activity {
    private ImageView back;
    private SpannableString sp;
    private TextView top_head_title, text;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView; Android throws if a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        WebView webview = (WebView) findViewById(R.id.about_webview);
        webview.loadUrl("http://app-host.example/app/dxb.php");
    }
}
