/*
 * Drives MainActivity, LoginActivity, RegistroActivity and PreferenciasActivity against the hall
 * server. The tests cover start-up routing by stored profile, the values shown, the sound toggle,
 * the menu icons, login, registration and the account web pages. Most tests create a fresh user
 * through newUser, so balances start from known recharges.
 */
package com.brivezo.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends HallTest {

    @Test
    public void startWithoutStoredUserOpensLogin() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startShowsStoredUsersNameAndValues() throws Exception {
        String user = newUser("C1");
        // Trace: C1 recharges 100 saldo, then GetSaldo with val 30 turns 30 saldo into 30 coins,
        // so the screen must show 70 saldo, 30 coins and 0 points.
        post("init.php", "{\"op\":\"GetSaldo\",\"user\":\"" + user + "\",\"val\":30}");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A null next activity shows that the stored user was accepted and the screen did not send
        // the user to login.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("Nombre " + users, text(main, R.id.nombre));
        assertEquals("70", text(main, R.id.valsaldo));
        assertEquals("30", text(main, R.id.coin));
        assertEquals("0", text(main, R.id.puntos));
    }

    @Test
    public void unreachableHallSendsTheStartToLoginAndLoginStaysOpen() throws Exception {
        newUser(null);
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so every proxied request is refused and SendData returns an empty body.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Only this test's proxy points at the dead port; HallTest's @Before sets the hall's port
        // again for the next test.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Logging in with empty fields through the dead proxy must leave the login screen open.
        login.findViewById(R.id.ingresar).performClick();
        assertFalse(login.isFinishing());
    }

    @Test
    public void soundIconPausesAndResumesTheMusic() throws Exception {
        newUser(null);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ImageView sound = main.findViewById(R.id.sound);
        // The player is read from MainActivity's media field by reflection; it must already be
        // playing in a loop when setup ends.
        MediaPlayer media = ReflectionHelpers.getField(main, "media");
        assertTrue(media.isPlaying() && media.isLooping());
        sound.performClick();
        assertFalse(media.isPlaying());
        // getCreatedFromResId tells which drawable resource the icon was set from, so the check
        // confirms that the icon swaps along with the playing state.
        assertEquals(R.drawable.ic_volume_off_black_24dp, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertTrue(media.isPlaying());
        assertEquals(R.drawable.ic_volume_up_black_24dp, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuIconsOpenTheirScreens() throws Exception {
        newUser(null);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int[] icons = {R.id.sala1, R.id.config, R.id.recarga, R.id.login};
        // The two arrays pair by index: each icon's click must start the class at the same
        // position.
        Class<?>[] screens = {ClasicRoom.class, PreferenciasActivity.class, MarketActivity.class, LoginActivity.class};
        for (int i = 0; i < icons.length; i++) {
            main.findViewById(icons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by that pass's click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // isFinishing is checked once after all four clicks, so it does not tell which icon
        // finished the screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginSavesTheProfileAndOpensTheMainScreen() throws Exception {
        String user = newUser("C2");
        SharedPreferences profile = context().getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Clearing the profile means the reads below prove that login itself stored usuario, pass
        // and saldo, not newUser.
        profile.edit().clear().commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtUser)).setText(user);
        ((EditText) login.findViewById(R.id.txtPass)).setText("mala");
        login.findViewById(R.id.ingresar).performClick();
        // A wrong password gives the server's refusal message and leaves the login screen open.
        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.txtPass)).setText("clave");
        login.findViewById(R.id.ingresar).performClick();
        assertEquals("Bienvenido Nombre " + users, ShadowToast.getTextOfLatestToast());
        assertEquals(user, profile.getString("usuario", null));
        assertEquals("clave", profile.getString("pass", null));
        // C2 recharged 100 saldo and nothing was spent, so login must store 100.
        assertEquals("100", profile.getString("saldo", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registeredUserCanLogIn() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The Registro view is found by its text, since its click is wired from the layout.
        findByText(login, "Registro").performClick();
        assertEquals(RegistroActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        RegistroActivity registro = Robolectric.setupActivity(RegistroActivity.class);
        ((EditText) registro.findViewById(R.id.txtNombre)).setText("Ana");
        ((EditText) registro.findViewById(R.id.txtUser)).setText("ana");
        ((EditText) registro.findViewById(R.id.txtPass)).setText("secreta");
        findByText(registro, "Registrar").performClick();
        assertEquals("Usuario ana registrado", ShadowToast.getTextOfLatestToast());
        assertTrue(registro.isFinishing());

        // A second RegistroActivity starts with empty fields; with only the user filled in, the
        // expected message shows that missing fields are reported before the duplicate is checked.
        RegistroActivity again = Robolectric.setupActivity(RegistroActivity.class);
        ((EditText) again.findViewById(R.id.txtUser)).setText("ana");
        findByText(again, "Registrar").performClick();
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast());
        ((EditText) again.findViewById(R.id.txtNombre)).setText("Otra");
        ((EditText) again.findViewById(R.id.txtPass)).setText("otra");
        findByText(again, "Registrar").performClick();
        // Once every field is set, the existing user is refused and the screen stays open.
        assertEquals("El usuario ana ya existe", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        ((EditText) login.findViewById(R.id.txtUser)).setText("ana");
        ((EditText) login.findViewById(R.id.txtPass)).setText("secreta");
        login.findViewById(R.id.ingresar).performClick();
        assertEquals("Bienvenido Ana", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountPagesLoadForTheStoredUser() throws Exception {
        String user = newUser(null);
        PreferenciasActivity preferencias = Robolectric.setupActivity(PreferenciasActivity.class);
        WebView page = preferencias.findViewById(R.id.webView);
        // The preferences screen opens on the profile page, with the stored user in the query.
        assertEquals("http://movil.bingo.example/cuenta/index.php?usuario=" + user, shadowOf(page).getLastLoadedUrl());
        Menu menu = ((Toolbar) preferencias.findViewById(R.id.toolbar)).getMenu();
        // Pages and items pair by index; premios takes the parameter u rather than usuario, and
        // the perfil item returns to the first page.
        String[] pages = {"tarjeta.php?usuario=", "credito.php?usuario=", "premios.php?u=", "notificaciones.php?usuario=", "index.php?usuario="};
        int[] items = {R.id.tarjeta, R.id.credito, R.id.premios, R.id.notificaciones, R.id.perfil};
        for (int i = 0; i < items.length; i++) {
            // onOptionsItemSelected is called directly with the toolbar's menu items, and it must
            // return true for each one it handles.
            assertTrue(preferencias.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals("http://movil.bingo.example/cuenta/" + pages[i] + user, shadowOf(page).getLastLoadedUrl());
        }
    }
}
