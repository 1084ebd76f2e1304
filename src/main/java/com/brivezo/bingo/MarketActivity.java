/*
 * Market screen that shows the user's points, coins and balance and lets them buy coins or top up
 * with a scanned QR code. onCreate reads the user name from the "profile" preferences, fills the
 * three counters through GetData and wires four buttons, each calling GetSaldo with a fixed
 * amount. GetSaldo updates both the counters on screen and the stored "profile" values when the
 * server reports success, so MainActivity shows the same numbers later. A scan started by QRLector
 * is sent to recargar.php in onActivityResult and the server's message is shown. Every request
 * goes through SendData and waits for its reply before continuing.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketActivity extends AppCompatActivity {

    /**
     * response keeps the raw reply of the last GetData or GetSaldo call; the vsaldo, vcoin and
     * vpuntos views are looked up again on each update.
     */
    String response, user;
    TextView vsaldo, vcoin, vpuntos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);

        //--RECUPERA EL USUARIO
        SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE );
        user = sharedPreferences.getString("usuario",null);

        // Runs before the buttons are wired; a null user leaves the user key out of the request,
        // since JSONObject.put with null removes it.
        GetData(user);

        ImageButton compra_coin_5 = findViewById(R.id.compra_coin_5);
        compra_coin_5.setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View v) {
                try {
                    // Each button passes its own amount, 5, 10, 15 or 20, as the request's val;
                    // GetSaldo prints its own checked exceptions, so this catch only sees
                    // unchecked ones.
                    GetSaldo(user, 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageButton compra_coin_10 = findViewById(R.id.compra_coin_10);
        compra_coin_10.setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View v) {
                try {
                    GetSaldo(user, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageButton compra_coin_15 = findViewById(R.id.compra_coin_15);
        compra_coin_15.setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View v) {
                try {
                    GetSaldo(user, 15);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageButton compra_coin_20 = findViewById(R.id.compra_coin_20);
        compra_coin_20.setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View v) {
                try {
                    GetSaldo(user, 20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends op GetSaldo with val set to amount; for amount 10 the UserData object holds user, op
     * "GetSaldo" and val 10 as a number, not a string.
     */
    public void GetSaldo(String user, int amount) {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            userData.put("user", user);
            userData.put("op","GetSaldo");
            userData.put("val", amount);
            jsonParam.put("UserData", userData);

            String data = jsonParam.toString();
            SendData task = new SendData(this);

            response = task.execute("http://movil.bingo.example/init.php",data).get();

            JSONObject jsonResponse = new JSONObject(response);
            JSONObject jsonChildNode;
            jsonChildNode = jsonResponse.getJSONObject("value");

            // mensaje is read before the branch, so a reply without it fails with JSONException
            // even when estado is true, and nothing is updated.
            String estado = jsonChildNode.getString("estado");
            String mensaje = jsonChildNode.getString("mensaje");

            // contains accepts any estado that includes "true", unlike the exact match
            // LoginActivity uses for its status.
            if (estado.contains("true")){

                String puntosval = jsonChildNode.getString("puntos");
                String coin = jsonChildNode.getString("coin");
                String saldo = jsonChildNode.getString("saldo");

                vsaldo = findViewById(R.id.vsaldo);
                vcoin = findViewById(R.id.vcoin);
                vpuntos = findViewById(R.id.vpuntos);

                vsaldo.setText(saldo);
                vcoin.setText(coin);
                vpuntos.setText(puntosval);

                //Guarda las variables
                SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Only the three counters are written back; the user name and other entries stay
                // as login stored them, and MainActivity shows the new values on its next onStart.
                editor.putString("puntos",puntosval);
                editor.putString("coin",coin);
                editor.putString("saldo",saldo);
                editor.commit(); //confirma actualización
            }
            else{
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void QRLector(View v){
        Intent i = new Intent(this,QRLectorActivity.class);
        startActivityForResult(i,0);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // For request code 0 only a SUCCESS result is handled and other result codes do nothing;
        // other request codes go to the superclass.
        if( requestCode == 0 ){
            if( resultCode == CommonStatusCodes.SUCCESS ){
                if( data != null) {
                    Barcode barcode = data.getParcelableExtra("barcode");

                    //Envío de la operación de recarga
                    String usuario;
                    SharedPreferences sharedPref = getSharedPreferences("profile",Context.MODE_PRIVATE);

                    usuario = sharedPref.getString("usuario",null);

                    JSONObject jsonParam = new JSONObject();
                    JSONObject userData = new JSONObject();

                    try {
                        userData.put("user", usuario);
                        // The scanned text is sent unchanged as QRString with the user name and no
                        // op key, to recargar.php instead of init.php.
                        userData.put("QRString", barcode.displayValue);
                        jsonParam.put("UserData", userData);

                        String data1 = jsonParam.toString();
                        SendData task = new SendData(this);
                        String response = task.execute("http://movil.bingo.example/recargar.php",data1).get();

                        JSONObject jsonResponse = new JSONObject(response);
                        JSONObject jsonChildNode;
                        jsonChildNode = jsonResponse.getJSONObject("profile");
                        String mess = jsonChildNode.getString("mess");
                        // Only mess from the profile object is shown; the counters on screen are
                        // not refreshed, so a top-up appears after the next GetData, for example
                        // on reopening this screen.
                        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                    // Runs after the try block, so the raw scanned text is shown even when the
                    // request or the parsing failed.
                    Toast.makeText(this, barcode.displayValue, Toast.LENGTH_LONG).show();
                } else {
                    // Reached when the scan reports SUCCESS but returns no intent.
                    Toast.makeText(this, "Codigo Incorrecto!", Toast.LENGTH_LONG).show();
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Same GetValores request as MainActivity.GetData, but this version parses the value object
     * itself and writes puntos, coin and saldo into the three views instead of returning the
     * reply.
     */
    public void GetData(String user)
    {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            userData.put("user", user);
            userData.put("op", "GetValores" );
            jsonParam.put("UserData", userData);

            String data = jsonParam.toString();

            SendData task = new SendData(this);
            response = task.execute("http://movil.bingo.example/init.php",data).get();

            JSONObject jsonResponse = new JSONObject(response);
            JSONObject jsonChildNode;
            jsonChildNode = jsonResponse.getJSONObject("value");
            String puntos = jsonChildNode.getString("puntos");
            String coin = jsonChildNode.getString("coin");
            String saldo = jsonChildNode.getString("saldo");

            vsaldo = findViewById(R.id.vsaldo);
            vcoin = findViewById(R.id.vcoin);
            vpuntos = findViewById(R.id.vpuntos);

            vsaldo.setText(saldo);
            vcoin.setText(coin);
            vpuntos.setText(puntos);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
}
