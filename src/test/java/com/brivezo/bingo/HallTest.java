/*
 * Base class for the Robolectric tests. Before each test it makes sure a hall server is listening
 * on a free local port, points the JVM's HTTP proxy at it, and gives the shadow media player a
 * clip. It then offers helpers that find views, read texts, post to the hall and create stored
 * users. Screens that read a stored profile are set up only after newUser has filled it.
 */
package com.brivezo.bingo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import hall.HallServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

// Runs the app against the hall's stand-in, which the JVM's proxy settings put behind every http URL
@RunWith(RobolectricTestRunner.class)
public abstract class HallTest {

    static HallServer hall;
    static int users;

    @Before
    public void startHall() throws Exception {
        // The server is kept in a static field and started once, on port 0 so the system picks a
        // free port; the proxy settings are still applied on every run because a test may change
        // http.proxyPort.
        if (hall == null) {
            hall = new HallServer(0, 3000, 150, 10, 5, "C1:100,C2:100,C3:100,C4:100,C5:100,C6:40");
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hall.port()));
        // Robolectric's media player needs media info for a data source before it can be prepared;
        // this gives every source a 2000 ms clip with no preparation delay, so MainActivity's
        // music can play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // The view that shows this text, such as a button that the layout wires with android:onClick
    static View findByText(Activity screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws IndexOutOfBoundsException when no view has the text, and picks the first
        // match when several do.
        return views.get(0);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static JSONObject post(String page, String userData) throws Exception {
        // The given JSON is wrapped under UserData as the app does, and get() blocks until
        // SendData returns; an empty answer makes the JSONObject constructor throw.
        String body = new SendData(context()).execute("http://movil.bingo.example/" + page, "{\"UserData\":" + userData + "}").get();
        return new JSONObject(body);
    }

    // Registers a new user, recharged with the code when one is given, and stores it in the profile as a login does
    static String newUser(String code) throws Exception {
        // The counter gives every call a fresh name, user1, user2 and so on, so registrations
        // never collide; tests read users back to build the expected display name.
        String user = "user" + ++users;
        post("init.php", "{\"op\":\"registro\",\"name\":\"Nombre " + users + "\",\"user\":\"" + user + "\",\"pass\":\"clave\"}");
        if (code != null) {
            post("recargar.php", "{\"user\":\"" + user + "\",\"QRString\":\"" + code + "\"}");
        }
        // commit() writes synchronously, so the profile is in place before the next activity under
        // test reads it.
        context().getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("usuario", user).putString("pass", "clave").putString("nombre", "Nombre " + users).commit();
        return user;
    }
}
