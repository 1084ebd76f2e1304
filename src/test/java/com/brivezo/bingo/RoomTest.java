/*
 * Tests ClasicRoom's polling of the hall. The checks cover which fragment the room shows for a
 * user without cards, with cards waiting for a game and during a game, along with the ticket
 * office and the room's behavior across pause, resume and destroy. The room's poll results land on
 * the main looper, so every check goes through waitFor, which idles that looper until a condition
 * holds. With HallTest's settings, a 3000 ms countdown plus 10 balls 150 ms apart, one session
 * lasts 4500 ms.
 */
package com.brivezo.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RoomTest extends HallTest {

    // Lets the room's polls land on the main thread until the condition holds
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15 seconds, about three sessions; the condition is checked
        // only after idling, so posted UI updates have already run.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // fail throws, so a condition that never holds ends the test here instead of letting it
        // pass.
        fail("the room never got there");
    }

    static Fragment shown(ClasicRoom room) {
        // The result is null until the room adds its first fragment, and instanceof on null is
        // false, so waitFor simply keeps polling.
        return room.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void userWithoutCardsSeesTheTicketOffice() throws Exception {
        newUser(null);
        final ClasicRoom room = Robolectric.setupActivity(ClasicRoom.class);
        waitFor(() -> shown(room) instanceof FragmentTaquilla);
        assertEquals("Nombre " + users, text(room, R.id.nombre));
        // The whole fragment view is the button, so clicking its root must start Taquilla.
        shown(room).getView().performClick();
        assertEquals(Taquilla.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ticketOfficeSellsCardsForTheCoinsHeld() throws Exception {
        String user = newUser("C3");
        // Trace: C3 gives 100 saldo, and GetSaldo 10 turns 10 of it into coins, so the office
        // shows 10 coins and 90 saldo.
        post("init.php", "{\"op\":\"GetSaldo\",\"user\":\"" + user + "\",\"val\":10}");
        Taquilla taquilla = Robolectric.setupActivity(Taquilla.class);
        assertEquals("10", text(taquilla, R.id.vcoin));
        assertEquals("90", text(taquilla, R.id.vsaldo));

        // At 5 coins a card, cart3 costs 15, more than the 10 held, so it is refused with the
        // price in the message; cart2 costs exactly 10 and leaves 0 coins.
        taquilla.findViewById(R.id.cart3).performClick();
        assertEquals("Coins insuficientes: 15 necesarios", ShadowToast.getTextOfLatestToast());
        taquilla.findViewById(R.id.cart2).performClick();
        assertEquals(ClasicRoom.class.getName(), shadowOf(taquilla).getNextStartedActivity().getComponent().getClassName());
        assertTrue(taquilla.isFinishing());
        assertEquals("0", post("init.php", "{\"op\":\"QueryValue\",\"user\":\"" + user + "\"}").getJSONObject("value").getString("coin"));
    }

    @Test
    public void playerWaitsForTheGameThenSeesCardsAndBalls() throws Exception {
        String user = newUser("C4");
        post("init.php", "{\"op\":\"GetSaldo\",\"user\":\"" + user + "\",\"val\":5}");
        final ClasicRoom room = Robolectric.setupActivity(ClasicRoom.class);
        final TextView timer = room.findViewById(R.id.timer);
        // A countdown still showing 2 or 3 seconds means the card bought next belongs to the
        // session that is counting down, not to one already drawing balls.
        waitFor(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().matches("[23]"));
        // Trace: C4 gives 100 saldo, 5 of it becomes coins, and one card spends those 5 coins.
        post("init.php", "{\"op\":\"GetCart\",\"user\":\"" + user + "\",\"cant\":1}");
        // For the rest of the countdown the room must show the waiting fragment, then the cards
        // once the draw starts.
        waitFor(() -> shown(room) instanceof FragmentEsperar);

        waitFor(() -> shown(room) instanceof CartWebViewFragment);
        WebView cards = shown(room).getView().findViewById(R.id.WebView);
        assertTrue(shadowOf(cards).getLastLoadedUrl().endsWith("movil2.php?user_name=" + user));
        ImageView bola = room.findViewById(R.id.bola);
        assertEquals(View.VISIBLE, bola.getVisibility());
        String called = room.getResources().getResourceEntryName(shadowOf(bola.getDrawable()).getCreatedFromResId());
        // The ball image's resource name must be one of the letters b, i, n, g, o followed by a
        // number, e.g. b7 or o68.
        assertTrue(called, called.matches("[bingo][0-9]+"));
        ImageView last = room.findViewById(R.id.bola1);
        // bola1 must show the same ball as the main ball image, the one just called.
        assertEquals(called, room.getResources().getResourceEntryName(shadowOf(last.getDrawable()).getCreatedFromResId()));
        assertEquals("1", text(room, R.id.jugadores));
    }

    @Test
    public void roomLeftInTheBackgroundGoesOnWhenItComesBack() throws Exception {
        newUser(null);
        ActivityController<ClasicRoom> controller = Robolectric.buildActivity(ClasicRoom.class).setup();
        final ClasicRoom room = controller.get();
        waitFor(() -> shown(room) instanceof FragmentTaquilla);
        // The session shown now is kept so the test can tell when a later one appears.
        final String sesion = text(room, R.id.sesion);
        // The room goes through pause and stop with a saved state, as when another screen covers
        // it.
        controller.pause().stop().saveInstanceState(new Bundle());
        Thread.sleep(5000); // a whole session goes by while the room is out of sight
        shadowOf(Looper.getMainLooper()).idle();
        // After start and resume, the room must poll again and show a later session than the one
        // seen before the pause.
        controller.start().resume();
        waitFor(() -> !text(room, R.id.sesion).equals(sesion));
    }

    @Test
    public void roomButtonsSwapTheFragmentAndBackAsksBeforeClosing() throws Exception {
        newUser(null);
        ActivityController<ClasicRoom> controller = Robolectric.buildActivity(ClasicRoom.class).setup();
        final ClasicRoom room = controller.get();
        waitFor(() -> shown(room) instanceof FragmentTaquilla);
        // Each tab button is found by its text, and the fragment must follow it even though this
        // user holds no cards.
        findByText(room, "Espera").performClick();
        waitFor(() -> shown(room) instanceof FragmentEsperar);
        findByText(room, "Sala").performClick();
        waitFor(() -> shown(room) instanceof CartWebViewFragment);
        findByText(room, "Taquilla").performClick();
        waitFor(() -> shown(room) instanceof FragmentTaquilla);

        // BACK is sent straight to onKeyDown, and it must open a confirmation dialog rather than
        // close the room.
        room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Estás seguro?", dialog.getMessage().toString());
        // Confirming must finish the room; idling the looper lets the click's posted work run
        // before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(room.isFinishing());
        controller.pause().stop().destroy();
        Thread.sleep(5000); // a whole session, whose changes a room still polling would commit to its dead fragments
        // Idling runs anything posted during the sleep, so an exception thrown by a late update
        // fails the test here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
