/*
 * Gates app start behind a one-time consent screen. The "open" string in the user_privacy
 * preferences records consent: while it is empty the notice layout is shown, otherwise the game
 * activity is looked up by name, started, and this one finishes. Accepting stores "1" and launches
 * that activity; declining finishes and ends the process. Two clickable spans in the notice open
 * AarPdActivity with witch 0 or 1 via DealClick callbacks wrapped in MyClickText.
 */
package com.garvotro.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FirstPageActivity extends Activity {

	private FrameLayout btn_no, btn_yes;
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		final SharedPreferences sp = getSharedPreferences("user_privacy", Context.MODE_PRIVATE);
		String openFlag = sp.getString("open", "");
		if (openFlag.equals("")) {
			setContentView(R.layout.firstpageactivity);
			btn_no = findViewById(R.id.btn_no);
			btn_yes = findViewById(R.id.btn_yes);
			text = findViewById(R.id.text);
			btn_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FirstPageActivity.this.finish();
					// Ends the whole process, not just this activity.
					System.exit(0);
				}
			});
			btn_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("open", "1");
					// commit writes synchronously, so consent is saved before the next activity
					// starts.
					editor.commit();

					try {
						// If the class is absent the exception is swallowed and the activity
						// simply finishes, leaving no screen.
						Class<?> gameActivity = Class.forName("com.jalvatro.unitycontrol.MyUMShareActivity");
						Intent intent = new Intent(FirstPageActivity.this, gameActivity);
						startActivity(intent);
					} catch (ClassNotFoundException e) { }
					
					FirstPageActivity.this.finish();
				}
			});
			// Span ranges are char offsets, end exclusive: 2 to 8 covers 《隐私政策》 and 9 to 17 covers
			// 《用户服务协议》, so editing this text means updating them.
			SpannableString s = new SpannableString("查看《隐私政策》和《用户服务协议》");
			s.setSpan(new MyClickText(new DealClick() {
				@Override
				public void click() {
					Intent intent = new Intent(FirstPageActivity.this, AarPdActivity.class);
					intent.putExtra("witch", 0);
					startActivity(intent);
				}
			}), 2, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new MyClickText(new DealClick() {
				@Override
				public void click() {
					Intent intent = new Intent(FirstPageActivity.this, AarPdActivity.class);
					intent.putExtra("witch", 1);
					startActivity(intent);
				}
			}), 9, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setText(s);
			// LinkMovementMethod routes taps to the spans' onClick; the transparent highlight
			// hides the tap flash.
			text.setMovementMethod(LinkMovementMethod.getInstance());
			text.setHighlightColor(Color.TRANSPARENT);

		} else {
			try {
				Class<?> gameActivity = Class.forName("com.jalvatro.unitycontrol.MyUMShareActivity");
				Intent intent = new Intent(this, gameActivity);
				startActivity(intent);
			} catch (ClassNotFoundException e) { }
			
			finish();
		}
	}

	/**
	 * Callback a span runs on tap, so MyClickText does not need to know which page it opens.
	 */
	interface DealClick {

		public void click();

	}

	class MyClickText extends ClickableSpan {

		private DealClick dc;

		public MyClickText(DealClick dc) {
			this.dc = dc;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Draws link text in a fixed blue and drops the default underline.
			ds.setColor(Color.parseColor("#2876cb"));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			dc.click();
		}

	}

}
