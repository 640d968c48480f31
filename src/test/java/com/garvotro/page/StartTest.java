/*
 * Robolectric tests of the first-start consent flow. They cover the consent text with its two
 * policy links, each opening a page that loads its URL. Accepting stores the consent, finishes the
 * screen, opens the game and makes later starts skip the screen. Declining ends the process with
 * status 0 without storing consent.
 */
package com.garvotro.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatro.unitycontrol.MyUMShareActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsConsentAndOpensEachPolicy() {
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        TextView text = first.findViewById(R.id.text);
        assertEquals("查看《隐私政策》和《用户服务协议》", text.getText().toString());
        // Exactly two clickable spans must exist. Index 0 is expected to be the privacy policy,
        // matching the titles and URLs arrays.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = {"隐私政策", "用户协议"};
        String[] urls = {"https://miniapp.host.example/0-private/Xiaomi/JXBD/", "https://miniapp.host.example/0-service/"};
        // The loop index doubles as the expected witch extra, so link 0 must open page 0 with the
        // first title and URL.
        for (int witch = 0; witch < 2; witch++) {
            links[witch].onClick(text);
            Intent intent = shadowOf(first).getNextStartedActivity();
            assertEquals(AarPdActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(witch, intent.getIntExtra("witch", -1));
            AarPdActivity page = Robolectric.buildActivity(AarPdActivity.class, intent).setup().get();
            assertEquals(titles[witch], ((TextView) page.findViewById(R.id.title)).getText().toString());
            LinearLayout root = page.findViewById(R.id.root);
            // The WebView is taken as the root layout's last child, so it must be added after the
            // page's other views.
            WebView web = (WebView) root.getChildAt(root.getChildCount() - 1);
            assertEquals(urls[witch], shadowOf(web).getLastLoadedUrl());
            // Tapping back must finish the page.
            page.findViewById(R.id.back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void acceptStoresConsentAndStartsTheGame() {
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        first.findViewById(R.id.btn_yes).performClick();
        // Consent is stored as the string "1" under the key open in the user_privacy preferences.
        assertEquals("1", first.getSharedPreferences("user_privacy", Context.MODE_PRIVATE).getString("open", ""));
        assertTrue(first.isFinishing());
        Intent game = shadowOf(first).getNextStartedActivity();
        assertEquals(MyUMShareActivity.class.getName(), game.getComponent().getClassName());
        MyUMShareActivity activity = Robolectric.buildActivity(MyUMShareActivity.class, game).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);

        // With consent stored, a second start must finish at once and start the game without
        // adding any content view.
        FirstPageActivity again = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MyUMShareActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((ViewGroup) again.getWindow().getDecorView().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    @SuppressWarnings("removal")
    public void declineFinishesAndEndsTheProcess() {
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws ExitCalled with the status so that System.exit returns to the test.
        // checkPermission is emptied so that the manager can be swapped back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            first.findViewById(R.id.btn_no).performClick();
            fail("System.exit was not called");
        } catch (ExitCalled exit) {
            // Declining must exit with status 0.
            assertEquals(0, exit.status);
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(first.isFinishing());
        assertNotNull(RuntimeEnvironment.getApplication());
        // Declining must leave the open key unset.
        assertFalse(first.getSharedPreferences("user_privacy", Context.MODE_PRIVATE).contains("open"));
    }

    /**
     * An unchecked SecurityException that carries the exit status out of System.exit to the catch
     * block.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }
}
