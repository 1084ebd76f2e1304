/*
 * Shows the stored user's balance, points and coins, and lets them buy one, two or three cards.
 * The username is read from the "profile" preferences and sent as a "QueryValue" request through
 * SendData, and the "value" object of the reply fills three text views. Each of the three image
 * buttons sends a "GetCart" request with its card count. If the reply's "estado" contains "true",
 * the screen opens ClasicRoom and closes; otherwise it shows the server's "mess" text in a toast.
 * Both requests use the same endpoint and wrap their fields in a {"UserData":{...}} object.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Taquilla extends AppCompatActivity {
    String mensaje;
    TextView time;
    TextView vcoin;
    TextView vsaldo;
    TextView vpuntos;
    /**
     * Read once in onCreate and passed unchanged to every card request; it may be null.
     */
    String user;
    CardView ccart1, ccart2, ccart3;
    LinearLayout esperar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taquilla);
        vcoin = findViewById(R.id.vcoin);
        vsaldo = findViewById(R.id.vsaldo);
        vpuntos = findViewById(R.id.vpuntos);
        time = findViewById(R.id.timer);
        ccart1 = findViewById(R.id.cc1);
        ccart2 = findViewById(R.id.cc2);
        ccart3 = findViewById(R.id.cc3);
        esperar = findViewById(R.id.espera);
        //***************** USUARIO **************************************************
        SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // When no user is saved, the values are not loaded, but the card buttons are still wired
        // and send a null user.
        user = sharedPreferences.getString("usuario",null);
        if(user != null){
            String data = GetData(user);
            try {
                // The reply is expected to look like {"value":{"saldo":..,"puntos":..,"coin":..}}.
                JSONObject js = new JSONObject(data);
                JSONObject jsuario = js.getJSONObject("value");
                // All three values are read before any view is set, so a missing key throws before
                // any view changes and every field keeps its layout text. getString also turns
                // numeric values into text, so 150 becomes "150".
                String vsaldo_ = jsuario.getString("saldo");
                String vpuntos_ = jsuario.getString("puntos");
                String vcoin_ = jsuario.getString("coin");
                vcoin.setText(vcoin_);
                vsaldo.setText(vsaldo_);
                vpuntos.setText(vpuntos_);
            }catch (JSONException js){
                js.printStackTrace();
            }
        }

        ImageButton btn1 = findViewById(R.id.cart1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The second argument is the number of cards asked for: 1 here, 2 and 3 on the
                    // other buttons.
                    String  data = GetDataCart(user,1);
                    try {
                        JSONObject js = new JSONObject(data);
                        JSONObject jsuario = js.getJSONObject("value");
                        String estado_ = jsuario.getString("estado");
                        String mess_  =  jsuario.getString("mess");
                        // The test is a substring match: a boolean true comes back from getString
                        // as "true" and passes, while "false" or any other text fails.
                        if(estado_.contains("true")){
                            Intent intent = new Intent(getApplicationContext(),ClasicRoom.class);
                            startActivity(intent);
                            // Closing this screen keeps the back button from returning to it once
                            // the room has opened.
                            finish();
                        }else{
                            Toast.makeText(getApplicationContext(),mess_,Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        ImageButton btn2 = findViewById(R.id.cart2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Same flow as the first button, but asks for two cards.
                    String  data = GetDataCart(user,2);
                    try {
                        JSONObject js = new JSONObject(data);
                        JSONObject jsuario = js.getJSONObject("value");
                        String estado_ = jsuario.getString("estado");
                        String mess_  =  jsuario.getString("mess");
                        if(estado_.contains("true")){
                            Intent intent = new Intent(getApplicationContext(),ClasicRoom.class);
                            startActivity(intent);
                            finish();
                        }else{
                            Toast.makeText(getApplicationContext(),mess_,Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
        ImageButton btn3 = findViewById(R.id.cart3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same flow as the first button, but asks for three cards.
                    String  data = GetDataCart(user,3);
                    try {
                        JSONObject js = new JSONObject(data);
                        JSONObject jsuario = js.getJSONObject("value");
                        String estado_ = jsuario.getString("estado");
                        String mess_  =  jsuario.getString("mess");
                        if(estado_.contains("true")){
                            Intent intent = new Intent(getApplicationContext(),ClasicRoom.class);
                            startActivity(intent);
                            finish();
                        }else{
                            Toast.makeText(getApplicationContext(),mess_,Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds {"UserData":{"user":user,"op":"QueryValue"}}, sends it to the endpoint through a new
     * SendData task, and waits for that task's string reply.
     */
    public String GetData(String user)
    {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();
        try{

            userData.put("user",user);
            userData.put("op","QueryValue");

            jsonParam.put("UserData",userData);

            String datajson = jsonParam.toString();
            // get() holds the caller until the task finishes, so the reply comes back as a plain
            // return value.
            return new SendData(this).execute("http://movil.sample-host.example/init.php",datajson).get();
        }catch (JSONException e)
        {
            e.printStackTrace();
        }catch (InterruptedException ei)
        {
            ei.printStackTrace();
        }catch (ExecutionException ex)
        {
            ex.printStackTrace();
        }
        // Reached on a JSON, interrupt or execution failure, so callers receive null instead of a
        // reply.
        return null;
    }
    /**
     * Same request as GetData with "op" set to "GetCart" and a "cant" count; for example, user
     * "u1" and count 2 send {"UserData":{"user":"u1","op":"GetCart","cant":2}}.
     */
    public String GetDataCart(String user, int cantCard)
    {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();
        try{

            userData.put("user",user);
            userData.put("op","GetCart");
            userData.put("cant",cantCard);

            jsonParam.put("UserData",userData);

            String datajson = jsonParam.toString();
            return new SendData(this).execute("http://movil.sample-host.example/init.php",datajson).get();
        }catch (JSONException e)
        {
            e.printStackTrace();
        }catch (InterruptedException ei)
        {
            ei.printStackTrace();
        }catch (ExecutionException ex)
        {
            ex.printStackTrace();
        }
        // Null on any failure, which the click handlers then hand to the JSONObject parser.
        return null;
    }
}
