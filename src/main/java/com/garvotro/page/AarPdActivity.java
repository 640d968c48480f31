/*
 * Shows one of two web pages under a title bar, chosen by the integer "witch" extra: 0 loads the
 * privacy policy, any other value the user agreement. The WebView is built in code and appended to
 * the root layout; the back image finishes the activity.
 */
package com.garvotro.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AarPdActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		setContentView(R.layout.activity_aar_pd);
		LinearLayout root=findViewById(R.id.root);
		TextView title = findViewById(R.id.title);
		ImageView back = findViewById(R.id.back);
		WebView wp = new WebView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		root.addView(wp,lp);
		if (intent != null) {
			// A missing extra defaults to 0, so the privacy page is the fallback.
			int which = intent.getIntExtra("witch",0);
			if(which == 0){
				title.setText("隐私政策");
				wp.loadUrl("https://miniapp.host.example/0-private/Xiaomi/JXBD/");
			}else {
				title.setText("用户协议");
				wp.loadUrl("https://miniapp.host.example/0-service/");
			}
		}
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AarPdActivity.this.finish();
			}
		});
	}
}
