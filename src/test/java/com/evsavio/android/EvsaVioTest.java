/*
 * Drives the public EvsaVio calls end to end under Robolectric against the local ApiServer, which
 * starts each install with the given token and gifted counts and spends gifts first. Each test
 * starts the server, initializes, and waits until its listener has heard of the counts. It then
 * checks EvsaVio's counts and the views the token counter adds to the activity. Answers are posted
 * to the main looper, so the tests sleep and idle that looper until the listener count reaches the
 * expected value.
 */
package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavio.server.ApiServer;
import com.mspacemedia.asteroid2012.R;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvsaVioTest {
    private HttpServer server;
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID gives a known device id, which the bank URL check below expects.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        // Every test calls startServer, so server is set by the time this runs.
        server.stop(0);
    }

    // Starts the stand-in API server on the port that res/raw/settings.properties names.
    private void startServer(int tokens, int gifted) throws Exception {
        // A second start within one test frees the port first. The new server has no installs, so
        // counts begin again from the new start values.
        if (server != null) {
            server.stop(0);
        }
        // The port comes from the API URL the settings read, so the server listens where the SDK
        // will connect.
        int port = URI.create(PCSettings.createInstance(game).getAPIURL()).getPort();
        server = ApiServer.start(port, tokens, gifted);
    }

    /**
     * updates counts listener calls across every initialize of a test; expectedUpdates rises by
     * one for each answer awaited.
     */
    private int updates;
    private int expectedUpdates;

    private void initialize() throws InterruptedException {
        EvsaVio.initialize(game, "app-1");
        // The listener is added after initialize, which replaces the singleton and its list. The
        // answer can't reach the list first, because posted work runs only when the main looper is
        // idled below.
        EvsaVio.addListener(new PCListener() {
            public void onCurrencyUpdate() {
                updates++;
            }

            public void onConnectionFailure() {
            }
        });
        awaitUpdate();
    }

    // Lets the request thread answer and the UI thread run until the listener hears of the counts.
    private void awaitUpdate() throws InterruptedException {
        expectedUpdates++;
        // Runs at most 1000 rounds of 10 ms, about ten seconds; idling runs the runnables that
        // submit posted.
        for (int i = 0; i < 1000 && updates < expectedUpdates; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("counts arrived", expectedUpdates, updates);
    }

    private void useTokens(int tokens) throws InterruptedException {
        EvsaVio.useTokens(tokens);
        awaitUpdate();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    @Test
    public void initializeGetsTheServersCounts() throws Exception {
        startServer(5, 0);
        initialize();
        assertEquals(5, EvsaVio.getTokenCount());
        assertFalse(EvsaVio.isUnlocked());
    }

    @Test
    public void displaysAndRemovesTheTokenCounter() throws Exception {
        startServer(5, 0);
        initialize();
        EvsaVio.displayTokenCounter(game, 10, 20);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is shown with two digits, 5 as "05". With no gifted tokens there is no gifted
        // text view.
        assertEquals("05", text(R.id.pcTokenCountText));
        assertNull(game.findViewById(R.id.pcGiftedTokenCountText));
        EvsaVio.removeTokenCounter(game);
        assertNull(game.findViewById(R.id.pcTokenCountText));

        // Initializing again makes a new singleton, and its new listener adds to the same updates
        // field.
        startServer(5, 2);
        initialize();
        // A null position is accepted.
        EvsaVio.displayTokenCounter(game, null, null);
        assertEquals("05", text(R.id.pcTokenCountText));
        // The gifted count is shown unpadded.
        assertEquals("2", text(R.id.pcGiftedTokenCountText));
    }

    @Test
    public void useTokensSpendsGiftsFirstOnTheServerAndTheCounter() throws Exception {
        startServer(5, 2);
        initialize();
        EvsaVio.displayTokenCounter(game, 10, 20);
        // 5 tokens and 2 gifted less 3 used: both gifts go first and then 1 token, leaving 4 and
        // 0, so the gifted view goes away.
        useTokens(3);
        assertEquals(4, EvsaVio.getTokenCount());
        assertEquals("04", text(R.id.pcTokenCountText));
        assertNull(game.findViewById(R.id.pcGiftedTokenCountText));

        // The 4 tokens left are all spent, leaving 0.
        useTokens(4);
        assertEquals(0, EvsaVio.getTokenCount());
        assertEquals("00", text(R.id.pcTokenCountText));
    }

    @Test
    public void spendingTheLastGiftWithNoTokensLeftShowsTheCounterOutOfTokens() throws Exception {
        startServer(0, 1);
        initialize();
        EvsaVio.displayTokenCounter(game, 10, 20);
        // 0 tokens and 1 gift less 1 used leaves nothing, so the counter turns red with the
        // out-of-tokens animation behind it.
        useTokens(1);
        // Idles once more so UI work still queued runs before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(game.findViewById(R.id.pcGiftedTokenCountText));
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.pcTokenCountText)).getCurrentTextColor());
        ImageView container = game.findViewById(R.id.pcTokenContainer);
        assertEquals(R.drawable.pc_out_of_tokens_animation,
                shadowOf(container.getBackground()).getCreatedFromResId());
    }

    @Test
    public void bankSuccessSetsTheCountsAndUnlocksAndCancelChangesNothing() throws Exception {
        startServer(5, 0);
        initialize();
        EvsaVio.displayTokenCounter(game, 10, 20);
        // The counter is the container's parent; clicking it opens the bank just as purchaseTokens
        // does.
        View counter = (View) game.findViewById(R.id.pcTokenContainer).getParent();

        EvsaVio.purchaseTokens(game);
        // Robolectric records the started intent instead of launching it, so openBank builds the
        // activity from the intent.
        BankActivity bank = openBank(shadowOf(game).getNextStartedActivity());
        WebView web = bank.findViewById(R.id.pcBank);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
                PCSingleton.getInstance().getSettings().getBankURL() + "?app_id=app-1&device_id=device-1&"));
        // Following the cancel URI finishes the bank and leaves the count at 5.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BankActivity.CANCEL_URI);
        assertTrue(bank.isFinishing());
        assertEquals(5, EvsaVio.getTokenCount());

        counter.performClick();
        bank = openBank(shadowOf(game).getNextStartedActivity());
        web = bank.findViewById(R.id.pcBank);
        // The success URI's query carries the new count and the unlock flag.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                BankActivity.SUCCESS_URI + "?token_count=12&unlocked=true");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bank.isFinishing());
        assertEquals(12, EvsaVio.getTokenCount());
        assertTrue(EvsaVio.isUnlocked());
        ImageView container = game.findViewById(R.id.pcTokenContainer);
        // Once unlocked, the counter shows the unlocked image, hides the count, and no longer
        // opens the bank on click.
        assertEquals(R.drawable.pc_unlocked_game, shadowOf(container.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.pcTokenCountText).getVisibility());
        counter.performClick();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    private BankActivity openBank(Intent intent) {
        assertEquals(BankActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BankActivity.class, intent).setup().get();
    }
}
