/*
 * Plays through a game session as a Unity script would: it calls EvsaVioPlugin in turn and prints
 * each call and what the counter shows. The local ApiServer gives a new install 10 tokens and 3
 * gifted. After each call, settle runs the main looper until the answer has been applied. Nothing
 * is asserted; the output is a transcript ending with the bank page's URL and the counter removed.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsavio.android.BankActivity;
import com.evsavio.android.PCSettings;
import com.evsavio.server.ApiServer;
import com.mspacemedia.asteroid2012.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: a game script driving EvsaVioPlugin, with Robolectric as the Android host and
 * the stand-in EvsaVio API server on this machine. Run: mvn test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private Activity game;

    @Test
    public void run() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // Set before any plugin call, as none of them takes an activity.
        UnityPlayer.currentActivity = game;
        int port = URI.create(PCSettings.createInstance(game).getAPIURL()).getPort();
        HttpServer server = ApiServer.start(port, 10, 3);
        System.out.println("Stand-in EvsaVio API on port " + port + ": a new install gets 10 tokens and 3 gifted");
        try {
            EvsaVioPlugin plugin = EvsaVioPlugin.instance();
            System.out.println("> init(\"example-app\", false)");
            plugin.init("example-app", false);
            // The count stays 0 until the session answer has been applied.
            settle(() -> plugin.getTokenCount() > 0);
            System.out.println("> displayTokenCounter(20, 40)");
            plugin.displayTokenCounter(20, 40);
            // There is nothing to wait for, but settle still idles at least eleven rounds so that
            // posted UI work runs.
            settle(() -> true);
            printCounter();
            System.out.println("> getTokenCount() = " + plugin.getTokenCount());
            System.out.println("> useTokens(4)");
            plugin.useTokens(4);
            // With 10 tokens and 3 gifted, spending 4 takes the 3 gifts and 1 token, so waiting
            // for the count to leave 10 means waiting for 9.
            settle(() -> plugin.getTokenCount() != 10);
            printCounter();
            System.out.println("> getTokenCount() = " + plugin.getTokenCount());
            System.out.println("> isUnlocked() = " + plugin.isUnlocked());
            System.out.println("> purchaseTokens()");
            plugin.purchaseTokens();
            // The started intent is only recorded, so the bank activity is built from it here; no
            // link on the page is followed.
            BankActivity bank = Robolectric.buildActivity(BankActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            WebView web = bank.findViewById(R.id.pcBank);
            System.out.println("  bank web view loaded " + shadowOf(web).getLastLoadedUrl());
            System.out.println("> removeTokenCounter()");
            // After removal, printCounter finds no count view and prints nothing.
            plugin.removeTokenCounter();
            settle(() -> true);
            printCounter();
        } finally {
            server.stop(0);
        }
    }

    // Lets the request thread answer and the UI thread run, until done or ten seconds have passed.
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The i >= 10 check makes even a condition that is already true wait ten rounds, about
            // 100 ms.
            if (done.getAsBoolean() && i >= 10) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private void printCounter() {
        TextView tokens = game.findViewById(R.id.pcTokenCountText);
        TextView gifted = game.findViewById(R.id.pcGiftedTokenCountText);
        // The gifted part is left out when no gifted view is shown, as with 0 gifted tokens.
        System.out.println("  counter shows " + (tokens == null ? "nothing"
                : "tokens \"" + tokens.getText() + "\"" + (gifted == null ? "" : ", gifted \"" + gifted.getText() + "\"")));
    }
}
