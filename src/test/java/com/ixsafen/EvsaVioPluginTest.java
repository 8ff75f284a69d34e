/*
 * Checks that EvsaVioPlugin.init passes both kinds of outcome to the EvsaVioAndroidManager object
 * in Unity: a currency update while the server answers, and a connection failure once it is
 * stopped. The UnityPlayer class used here writes each message to standard output, so the test
 * captures System.out and polls it for the expected text.
 */
package com.ixsafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.evsavio.android.PCSettings;
import com.evsavio.server.ApiServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvsaVioPluginTest {

    @Test
    public void initSendsCurrencyUpdatesAndConnectionFailuresToUnity() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Set before init, as init takes no activity argument.
        UnityPlayer.currentActivity = game;
        int port = URI.create(PCSettings.createInstance(game).getAPIURL()).getPort();
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Autoflush keeps the captured text current for polling.
        System.setOut(new PrintStream(sent, true));
        try {
            HttpServer server = ApiServer.start(port, 5, 0);
            try {
                EvsaVioPlugin.instance().init("app-1", false);
                awaitMessage(sent, "EvsaVioAndroidManager / onCurrentcyUpdate");
            } finally {
                server.stop(0);
            }
            // The server is stopped, so this second session can't connect.
            EvsaVioPlugin.instance().init("app-1", false);
            awaitMessage(sent, "EvsaVioAndroidManager / onConnectionFailure");
        } finally {
            // Standard output is restored even when an assertion fails.
            System.setOut(out);
        }
    }

    // Lets the request thread answer and the UI thread run until Unity receives the message.
    private static void awaitMessage(ByteArrayOutputStream sent, String message) throws InterruptedException {
        // Polls for up to about ten seconds, running posted UI work each round.
        for (int i = 0; i < 1000 && !sent.toString().contains(message); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sent.toString(), sent.toString().contains(message));
    }
}
