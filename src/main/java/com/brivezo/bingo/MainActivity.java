/*
 * Home screen shown after login: it reads the stored name and credentials from the "profile"
 * preferences, plays a looping sound, keeps the screen on and repeats the login with the stored
 * user and pass, going back to LoginActivity when that is not accepted. onStart then fetches
 * points, balance and coins with GetData and shows them, and this happens every time the screen
 * becomes visible again. Image buttons open the room, settings, market and login screens, and
 * pause toggles the music. Every init.php call goes through SendData with a UserData object whose
 * op key picks the operation.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * status is set by ingresar and keeps its value between calls; response holds the last GetData
     * reply.
     */
    String vnombre, usu, pass, response, status;
    TextView nombre, puntos, saldo, coin;
    ImageView icono,config,recarga;
    private MediaPlayer media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE );
        // These are null when nothing has been stored yet; JSONObject.put with a null value
        // removes the key, so ingresar then sends a request without user or pass.
        vnombre = sharedPreferences.getString("nombre",null);
        usu = sharedPreferences.getString("usuario", null);
        pass = sharedPreferences.getString("pass", null);

        nombre = findViewById(R.id.nombre);
        puntos = findViewById(R.id.puntos);
        saldo = findViewById(R.id.valsaldo);
        coin = findViewById(R.id.coin);
        nombre.setText(vnombre);

        media = MediaPlayer.create(MainActivity.this, R.raw.sonido);
        // Setting looping before start makes the track repeat until pause, onPause or onDestroy
        // stops it.
        media.setLooping(true);
        media.start();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A null status (no reply, or a parse failure before any status was read) or one
        // containing "false" sends the user to LoginActivity; onCreate keeps running after
        // finish(), so the listeners below are still attached to the closing activity.
        String sta = ingresar(usu,pass);
        if (sta == null || sta.contains("false")){

            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
            finish();
        }

        ImageView login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent,0);
                // Closing the home screen here means a new MainActivity is created after the next
                // successful login.
                finish();
            }
        });

        icono = findViewById(R.id.sala1);
        icono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ClasicRoom.class);
                startActivity(intent);
            }
        });

        config = findViewById(R.id.config);
        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PreferenciasActivity.class);
                startActivity(intent);

            }
        });

        recarga = findViewById(R.id.recarga);
        recarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MarketActivity.class );
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so the counters are fetched again after returning from
        // MarketActivity or PreferenciasActivity; only puntos, saldo and coin of the value object
        // are shown.
        response = GetData(usu);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject jsonChildNode;
            jsonChildNode = jsonResponse.getJSONObject("value");
            String puntosval = jsonChildNode.getString("puntos");
            String saldoval = jsonChildNode.getString("saldo");
            String coinval = jsonChildNode.getString("coin");

            puntos.setText(puntosval);
            saldo.setText(saldoval);
            coin.setText(coinval);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds {"UserData":{"user":..., "op":"GetValores"}} and returns the raw reply string
     * unparsed; a JSON error, interruption or task failure is printed and null is returned.
     */
    public String GetData(String user)
    {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            userData.put("user", user);
            userData.put("op", "GetValores" );
            jsonParam.put("UserData", userData);

            String data = jsonParam.toString();

            SendData task = new SendData(this);
            return task.execute("http://movil.bingo.example/init.php",data).get();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 0 ){
            if( resultCode == CommonStatusCodes.SUCCESS ){
                if( data != null) {
                    Barcode barcode = data.getParcelableExtra("barcode");
                    String usuario;
                    // Reads the user name from the "Cuenta" preferences file, which is separate
                    // from the "profile" file that LoginActivity writes.
                    SharedPreferences sharedPref = getSharedPreferences("Cuenta",Context.MODE_PRIVATE);
                    usuario = sharedPref.getString("usuario",null);

                    JSONObject jsonParam = new JSONObject();
                    JSONObject perfil = new JSONObject();

                    try {
                        perfil.put("usuario", usuario);
                        // The scanned text goes to activar_saldo.php inside a perfil object with
                        // usuario and recarga keys, a different shape and host from the init.php
                        // requests.
                        perfil.put("recarga", barcode.displayValue);
                        jsonParam.put("perfil", perfil);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If a put above fails, the request still goes out with whatever was added
                    // before the failure.
                    String data1 = jsonParam.toString();
                    SendData task = new SendData(this);
                    try {
                        // The reply is awaited but not read, so the counters on screen are not
                        // refreshed here.
                        task.execute("http://ssp.bingo.example/activar_saldo.php",data1).get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void pause(View view) {

        // Toggles playback and swaps the sound icon to match; icono is reused for the sound view,
        // so after the first call it no longer refers to the sala1 view, whose listener was
        // already attached and keeps working.
        if (media.isPlaying()) {
            media.pause();
            icono = findViewById(R.id.sound);
            icono.setImageResource(R.drawable.ic_volume_off_black_24dp);
        } else {
            icono = findViewById(R.id.sound);
            icono.setImageResource(R.drawable.ic_volume_up_black_24dp);
            media.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop() runs only while playing, then release() runs in every case; the media field must
        // not be used after this.
        if (media.isPlaying()) {
            media.stop();
        }
        media.release();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here and starting in onResume makes the sound play whenever the screen is
        // visible, regardless of an earlier pause() toggle; these two methods do not change the
        // icon.
        media.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        media.start();
    }

    /**
     * Same login request as LoginActivity.ingresar, but only the profile's status is kept; it is
     * returned from the field, so after an exception the value from an earlier call comes back, or
     * null if none succeeded.
     */
    public String ingresar(String user, String pass)
    {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();


        try {
            userData.put("user", user);
            userData.put("pass", pass);
            userData.put("op", "login");
            jsonParam.put("UserData", userData);

            String data = jsonParam.toString();

            SendData task = new SendData(this);

            String response = task.execute("http://movil.bingo.example/init.php",data).get();

            JSONObject jsonResponse = new JSONObject(response);
            JSONObject jsonChildNode;
            jsonChildNode = jsonResponse.getJSONObject("profile");

            status = jsonChildNode.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return status;
    }
}
