/*
 * Runs a bingo room screen driven by a once-a-second server poll. Each Timer tick starts a new
 * JSONTask, which downloads the user's state in the background and then, on the main thread,
 * copies the "profile" JSON object into fields, text views and ball and pattern images. From
 * sesionActiva, estado and sesionEsperar it chooses which fragment fills R.id.fragment:
 * FragmentTaquilla, FragmentEsperar or CartWebViewFragment. The Activar flags record which
 * fragment was already committed, so a state lasting many polls causes only one replace, and each
 * commit clears the flags of the other states. Destroying the activity cancels the Timer.
 */
package com.brivezo.bingo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three fragment listener interfaces declare the same onFragmentInteraction(Uri) signature, so
 * the single empty method at the end satisfies every one.
 */
public class ClasicRoom extends AppCompatActivity
        implements FragmentTaquilla.OnFragmentInteractionListener, CartWebViewFragment.OnFragmentInteractionListener, FragmentEsperar.OnFragmentInteractionListener{

    TextView txtUser, txtSesion, txtPremio, txtCoin, txtPuntos, txtTimer, txtPlayers, txtPuntaje, txtGanados;
    /**
     * These hold the latest values copied from the "profile" object, and every successful poll
     * overwrites them. Only some of them are pushed to views; the rest are just kept as fields.
     */
    String nombre, sesion, premio, coin, puntos, inicia, sala, tombola, sesionActiva, sesionEsperar, costoCarton, estado, tips, cartones, puntaje, ganados, coinCompra, saldo, patrones, usuario;
    /**
     * h1 to h6, p1 to p3 and jugadores are read only when estado contains "3", so while estado is
     * "2" they keep the values from the last such poll.
     */
    String h1, h2, h3, h4, h5, h6, p1, p2, p3, jugadores;
    ImageView bola, bola1, bola2, bola3, bola4, bola5, bola6, patron1,patron2, patron3;

    Boolean StartGame=false;
    /**
     * Set once FragmentTaquilla has been committed for an inactive session in estado "2". Either
     * sesionEsperar sub-branch of an active session in estado "3" clears it.
     */
    Boolean ActivarTaquilla2=false;
    /**
     * Plays the same role for estado "3". It is kept separate so that moving from estado "2" to
     * "3" while the session stays inactive commits one fresh FragmentTaquilla.
     */
    Boolean ActivarTaquilla3=false;
    /**
     * True once the active-session estado "3" branch has committed either the wait fragment or
     * CartWebViewFragment. Only a Taquilla commit resets it.
     */
    Boolean ActivarSala=false;
    /**
     * True once the active-session estado "2" branch has shown FragmentEsperar. Like ActivarSala,
     * only a Taquilla commit resets it.
     */
    Boolean ActivarEspera=false;
    /**
     * Created in onCreate and cancelled in onDestroy. Its ticks run on the Timer's own background
     * thread, not the main thread.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clasic_room);

        txtUser = findViewById(R.id.nombre);
        txtSesion = findViewById(R.id.sesion);
        txtPremio = findViewById(R.id.premio);
        txtCoin = findViewById(R.id.coin);
        txtPuntos = findViewById(R.id.puntos);
        txtTimer = findViewById(R.id.timer);
        txtPlayers = findViewById(R.id.jugadores);
        txtPuntaje = findViewById(R.id.puntaje);
        txtGanados = findViewById(R.id.ganados);
        bola = findViewById(R.id.bola);
        bola1 = findViewById(R.id.bola1);
        bola2 = findViewById(R.id.bola2);
        bola3 = findViewById(R.id.bola3);
        bola4 = findViewById(R.id.bola4);
        bola5 = findViewById(R.id.bola5);
        bola6 = findViewById(R.id.bola6);
        patron1 = findViewById(R.id.patron1);
        patron2 = findViewById(R.id.patron2);
        patron3 = findViewById(R.id.patron3);

        // Keeps the display awake while this window is visible, so the screen does not sleep while
        // the once-a-second updates keep arriving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        usuario = Uri.encode(preferences.getString("usuario",null));

        // Poll the room state every second
        timer = new Timer();
        // With an initial delay of 0 and a period of 1000 ms, the first poll fires immediately and
        // then one follows each second; fixed-rate scheduling follows a late tick with catch-up
        // ticks. A new JSONTask is built on every tick because an AsyncTask instance may be
        // executed only once.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                JSONTask jsonTask = new JSONTask();
                jsonTask.execute("http://movil.bingohall.example/service.php?u=" + usuario);
            }
        }, 0, 1000);

    }
    /**
     * Fetches one poll response. doInBackground returns the whole body as a String, or null on
     * failure, and onPostExecute applies it to the views and fragments.
     */
    private class JSONTask extends AsyncTask <String,String,String>{
        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // For HttpURLConnection, an error status makes getInputStream throw IOException,
                // so a failed response ends in the null return below rather than in parsing.
                InputStream inputStream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder buffer = new StringBuilder();
                String line = "";

                // Lines are appended without separators, so line breaks are dropped; JSON parsing
                // is unaffected where they fall between tokens.
                while ((line = reader.readLine())!= null){
                    buffer.append(line);
                }

                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs after the return above has computed its value, so the
                // connection is released on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader!=null){
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after a caught exception; null tells onPostExecute to skip this tick.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips a failed fetch. It also skips once the activity's state has been saved,
            // because committing a FragmentTransaction after that point throws
            // IllegalStateException.
            if (result == null || getSupportFragmentManager().isStateSaved()) {
                return;
            }

            try {
                // Each getString throws JSONException if its key is missing, and the catch at the
                // end then abandons the tick. Fields and views reached before that point keep the
                // new values, and the rest keep the previous ones.
                JSONObject parentObject = new JSONObject(result);

                JSONObject childObject = parentObject.getJSONObject("profile");
                nombre = childObject.getString("nombre");
                sesion = childObject.getString("sesion");
                puntos = childObject.getString("puntos");
                sala = childObject.getString("sala");
                inicia = childObject.getString("inicia");
                premio = childObject.getString("premio");
                coin = childObject.getString("coin");
                tombola = childObject.getString("tombola");
                sesionActiva = childObject.getString("sesionActiva");
                sesionEsperar = childObject.getString("sesionEsperar");
                patrones = childObject.getString("patrones");
                estado = childObject.getString("estado");
                costoCarton = childObject.getString("costoCarton");
                tips = childObject.getString("tips");
                cartones = childObject.getString("cartones");
                puntaje = childObject.getString("puntaje");
                txtPuntaje.setText(puntaje);
                ganados = childObject.getString("ganados");
                coinCompra = childObject.getString("coinCompra");
                saldo = childObject.getString("saldo");
                txtGanados.setText(ganados);
                txtUser.setText(nombre);
                txtSesion.setText(sesion);
                txtPuntos.setText(puntos);
                txtPremio.setText(premio);
                txtCoin.setText(coin);
                // getIdentifier looks up a drawable by the lower-cased server value, so "ABC"
                // resolves the drawable named abc; an unknown name yields 0.
                int RBola = getResources().getIdentifier(tombola.toLowerCase(), "drawable", getPackageName());
                bola.setImageResource(RBola);

                // These are substring tests: any sesionActiva containing "true" enters here, and
                // an estado of "3" or "13" would both pass the contains("3") check below.
                if (sesionActiva.contains("true")) {
                    // Estado "2" shows the countdown text from inicia, hides the current ball, and
                    // resets the six history balls and three patterns to their placeholder images.
                    if (estado.contains("2")) {
                        txtTimer.setVisibility(TextView.VISIBLE);
                        txtTimer.setText(inicia);
                        bola.setVisibility(ImageView.GONE);
                        bola1.setImageResource(R.drawable.ball);
                        bola2.setImageResource(R.drawable.ball);
                        bola3.setImageResource(R.drawable.ball);
                        bola4.setImageResource(R.drawable.ball);
                        bola5.setImageResource(R.drawable.ball);
                        bola6.setImageResource(R.drawable.ball);
                        patron1.setImageResource(R.drawable.p3000);
                        patron2.setImageResource(R.drawable.p3000);
                        patron3.setImageResource(R.drawable.p3000);
                        // Without this flag, esperar() would replace the fragment with a new
                        // FragmentEsperar every second for as long as this state lasts.
                        if (!ActivarEspera) {
                            esperar();
                            ActivarEspera = true;
                        }
                    }

                    // Estado "3" hides the countdown, shows the current ball, and fills the
                    // history and pattern images from h1 to h6 and idPatron1 to idPatron3.
                    if (estado.contains("3")) {
                        txtTimer.setVisibility(TextView.GONE);
                        bola.setVisibility(ImageView.VISIBLE);
                        h1 = childObject.getString("h1");
                        int RBola1 = getResources().getIdentifier(h1.toLowerCase(), "drawable", getPackageName());
                        bola1.setImageResource(RBola1);
                        h2 = childObject.getString("h2");
                        int RBola2 = getResources().getIdentifier(h2.toLowerCase(), "drawable", getPackageName());
                        bola2.setImageResource(RBola2);
                        h3 = childObject.getString("h3");
                        int RBola3 = getResources().getIdentifier(h3.toLowerCase(), "drawable", getPackageName());
                        bola3.setImageResource(RBola3);
                        h4 = childObject.getString("h4");
                        int RBola4 = getResources().getIdentifier(h4.toLowerCase(), "drawable", getPackageName());
                        bola4.setImageResource(RBola4);
                        h5 = childObject.getString("h5");
                        int RBola5 = getResources().getIdentifier(h5.toLowerCase(), "drawable", getPackageName());
                        bola5.setImageResource(RBola5);
                        h6 = childObject.getString("h6");
                        int RBola6 = getResources().getIdentifier(h6.toLowerCase(), "drawable", getPackageName());
                        bola6.setImageResource(RBola6);

                        p1 = childObject.getString("idPatron1");
                        int RPatron1 = getResources().getIdentifier(p1.toLowerCase(), "drawable", getPackageName());
                        patron1.setImageResource(RPatron1);
                        p2 = childObject.getString("idPatron2");
                        int RPatron2 = getResources().getIdentifier(p2.toLowerCase(), "drawable", getPackageName());
                        patron2.setImageResource(RPatron2);
                        p3 = childObject.getString("idPatron3");
                        int RPatron3 = getResources().getIdentifier(p3.toLowerCase(), "drawable", getPackageName());
                        patron3.setImageResource(RPatron3);

                        jugadores = childObject.getString("jugadores");
                        txtPlayers.setText(jugadores);


                        // Both sub-branches share ActivarSala, so only the first estado "3" poll
                        // chooses between waiting and CartWebViewFragment; a later change of
                        // sesionEsperar alone does not swap them. Clearing both Taquilla flags
                        // lets an inactive session show FragmentTaquilla again.
                        if (sesionEsperar.contains("true")) {
                            if (!ActivarSala) {
                                esperar();
                                ActivarSala =true;
                                ActivarTaquilla2=false;
                                ActivarTaquilla3=false;
                            }
                        } else {
                            if (!ActivarSala) {
                                CartWebViewFragment  fragmentB = new CartWebViewFragment();
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.fragment, fragmentB, "Sala");
                                fragmentTransaction.commit();
                                ActivarSala =true;
                                ActivarTaquilla2=false;
                                ActivarTaquilla3=false;
                            }
                        }
                    }
                }

                // For an inactive session, the Taquilla fragment is committed once for estado "2"
                // and once more for estado "3".
                if (sesionActiva.contains("false")) {

                    if (estado.contains("2")) {
                        txtTimer.setVisibility(TextView.VISIBLE);
                        txtTimer.setText(inicia);
                        bola.setVisibility(ImageView.GONE);
                        bola1.setImageResource(R.drawable.ball);
                        bola2.setImageResource(R.drawable.ball);
                        bola3.setImageResource(R.drawable.ball);
                        bola4.setImageResource(R.drawable.ball);
                        bola5.setImageResource(R.drawable.ball);
                        bola6.setImageResource(R.drawable.ball);
                        patron1.setImageResource(R.drawable.p3000);
                        patron2.setImageResource(R.drawable.p3000);
                        patron3.setImageResource(R.drawable.p3000);

                        if (!ActivarTaquilla2) {

                            FragmentTaquilla fragmentb = new FragmentTaquilla();
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment, fragmentb, "Taquilla");
                            fragmentTransaction.commit();
                            ActivarTaquilla2 = true;
                            // Clearing ActivarEspera and ActivarSala lets the active-session
                            // branches commit their fragment again once the session becomes
                            // active.
                            ActivarEspera=false;
                            ActivarSala =false;
                        }
                    }

                    if (estado.contains("3")) {
                        txtTimer.setVisibility(TextView.GONE);
                        bola.setVisibility(ImageView.VISIBLE);
                        h1 = childObject.getString("h1");
                        int RBola1 = getResources().getIdentifier(h1.toLowerCase(), "drawable", getPackageName());
                        bola1.setImageResource(RBola1);
                        h2 = childObject.getString("h2");
                        int RBola2 = getResources().getIdentifier(h2.toLowerCase(), "drawable", getPackageName());
                        bola2.setImageResource(RBola2);
                        h3 = childObject.getString("h3");
                        int RBola3 = getResources().getIdentifier(h3.toLowerCase(), "drawable", getPackageName());
                        bola3.setImageResource(RBola3);
                        h4 = childObject.getString("h4");
                        int RBola4 = getResources().getIdentifier(h4.toLowerCase(), "drawable", getPackageName());
                        bola4.setImageResource(RBola4);
                        h5 = childObject.getString("h5");
                        int RBola5 = getResources().getIdentifier(h5.toLowerCase(), "drawable", getPackageName());
                        bola5.setImageResource(RBola5);
                        h6 = childObject.getString("h6");
                        int RBola6 = getResources().getIdentifier(h6.toLowerCase(), "drawable", getPackageName());
                        bola6.setImageResource(RBola6);

                        p1 = childObject.getString("idPatron1");
                        int RPatron1 = getResources().getIdentifier(p1.toLowerCase(), "drawable", getPackageName());
                        patron1.setImageResource(RPatron1);
                        p2 = childObject.getString("idPatron2");
                        int RPatron2 = getResources().getIdentifier(p2.toLowerCase(), "drawable", getPackageName());
                        patron2.setImageResource(RPatron2);
                        p3 = childObject.getString("idPatron3");
                        int RPatron3 = getResources().getIdentifier(p3.toLowerCase(), "drawable", getPackageName());
                        patron3.setImageResource(RPatron3);

                        jugadores = childObject.getString("jugadores");
                        txtPlayers.setText(jugadores);

                        if (!ActivarTaquilla3) {

                            FragmentTaquilla fragmentb = new FragmentTaquilla();
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment, fragmentb, "Taquilla");
                            fragmentTransaction.commit();
                            ActivarTaquilla3 = true;
                            ActivarEspera=false;
                            ActivarSala =false;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //   Function to change fragments
    public void taquilla(View view) {
        FragmentTaquilla fragmentb = new FragmentTaquilla();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragmentb, "Taquilla");
        fragmentTransaction.commit();
    }
    /**
     * Used by the polling code, which has no View to pass; espera(View) performs the same replace
     * for clicks.
     */
    public void esperar(){
        FragmentEsperar fragmentB = new FragmentEsperar();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragmentB,  "Esperar");
        fragmentTransaction.commit();
    }
    public void espera(View view){
        FragmentEsperar fragmentB = new FragmentEsperar();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragmentB, "Esperar");
        fragmentTransaction.commit();
    }
    /**
     * Like taquilla(View), this is a manual switch, to CartWebViewFragment, and it does not set
     * ActivarSala.
     */
    public void sala(View view) {
        CartWebViewFragment fragmentc = new CartWebViewFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragmentc, "Sala");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the key never closes the activity directly. The
        // dialog's OK button calls finish(), which leads to onDestroy cancelling the Timer, and
        // Cancel just dismisses the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Salir")
                    .setMessage("Est\u00e1s seguro?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            ClasicRoom.this.finish();
                        }
                    }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel(); // a closed room stops polling
    }

    /**
     * The empty body means any interaction reported through the three listener interfaces is
     * ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
