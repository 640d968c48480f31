/*
 * Runs the app's start path on Robolectric and prints each step instead of asserting. It prints
 * the consent screen's text, the activity started after tapping yes, and whether UnityPlayer saw
 * the game activity. It then prints the results of the bridge calls the game's scripts make, and
 * finally every message queued to Unity.
 */
package com.garvotro.page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvatro.unitycontrol.Control;
import com.jalvatro.unitycontrol.MyUMShareActivity;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app on Robolectric as Android would and prints what it does:
 * {@code mvn -B -q test -Dtest=AppStart}. The online parameters come from
 * src/test/start/online.json unless -Dumeng.onlineconfig.file names another file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // A file named on the command line is kept. Only when the property is unset does the
        // default file apply.
        if (System.getProperty(OnlineConfigAgent.FILE_PROPERTY) == null) {
            System.setProperty(OnlineConfigAgent.FILE_PROPERTY, "src/test/start/online.json");
        }
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        System.out.println("consent screen: " + ((android.widget.TextView) first.findViewById(R.id.text)).getText());
        first.findViewById(R.id.btn_yes).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        System.out.println("tapped yes, started: " + next.getComponent().getClassName());
        MyUMShareActivity game = Robolectric.buildActivity(MyUMShareActivity.class, next).setup().get();
        // Prints the activity itself only when it is not the game activity, for example null when
        // none was set.
        System.out.println("UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == game ? "the game activity" : UnityPlayer.currentActivity));

        // as the game's scripts call the bridge
        Control control = new Control();
        System.out.println("getAppVersion -> " + control.getAppVersion());
        System.out.println("getUMengChannel -> " + control.getUMengChannel());
        System.out.println("setDevice -> " + control.setDevice(""));
        control.toggleFullScreen(true, "GameRoot", "onFullScreen");
        control.InitAD("GameRoot");
        control.getUMengOnline();
        control.ShowBanner();
        System.out.println("getNativeType(exam) -> " + control.getNativeType("exam"));
        control.getLocationCity();
        // Runs main-looper work posted by the calls above, including work delayed by up to six
        // seconds, before the queued messages are printed.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        System.out.println("messages to Unity:");
        for (String message : UnityPlayer.messages) {
            System.out.println("  " + message);
        }
    }
}
