/*
 * Collects a user name and password, sends them as a login request to the server and, when the
 * reply's profile reports success, copies the profile fields into the "profile" preferences before
 * opening MainActivity and closing itself. The button listener first copies both text fields into
 * the fields user and pass, then calls ingresar. QRLector starts a scan whose result fills the
 * user field, and registro opens RegistroActivity. MainActivity and MarketActivity later read the
 * values stored here.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText txtUser;
    EditText txtPass;
    String user;
    String pass;
    String response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        txtUser = findViewById(R.id.txtUser);
        txtPass = findViewById(R.id.txtPass);
        ImageButton ingresar = findViewById(R.id.ingresar);
        ingresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user = txtUser.getText().toString();
                pass = txtPass.getText().toString();
                ingresar(user, pass);
            }
        });
    }

    public void ingresar(String user, String pass)
    {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();


        try {
            userData.put("user", user);
            userData.put("pass", pass);
            userData.put("op", "login");
            // The request nests user, pass and op="login" under a UserData key, the same shape
            // MainActivity.ingresar sends when it repeats the login with the stored values.
            jsonParam.put("UserData", userData);

            String data = jsonParam.toString();

            SendData task = new SendData(this);

            // get() waits for the reply string, so the parsing below runs only once the request
            // has finished; an interrupted or failed task goes to the catch blocks and nothing
            // changes on screen.
            response = task.execute("http://movil.bingo.example/init.php",data).get();

            JSONObject jsonResponse = new JSONObject(response);
            JSONObject jsonChildNode;
            jsonChildNode = jsonResponse.getJSONObject("profile");

            // All eight keys are read before the status check, so if any one is missing the
            // JSONException path is taken and not even mess is shown.
            String vuser = jsonChildNode.getString("usuario");
            String status = jsonChildNode.getString("status");
            String nombre = jsonChildNode.getString("name");
            String tarjeta = jsonChildNode.getString("tarjeta");
            String puntos = jsonChildNode.getString("puntos");
            String coin = jsonChildNode.getString("coin");
            String saldo = jsonChildNode.getString("saldo");
            String mess = jsonChildNode.getString("mess");

            // Only the exact text "true" counts as success; any other status, such as "True" or
            // "1", shows mess and stays on this screen.
            if (status.contentEquals("true")){
                SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("usuario",vuser);
                // Stores the field this.pass rather than the parameter; both hold the same text
                // when called from the button, and MainActivity reads this value back to repeat
                // the login.
                editor.putString("pass",this.pass);
                editor.putString("nombre",nombre);
                editor.putString("tarjeta",tarjeta);
                editor.putString("puntos",puntos);
                editor.putString("coin",coin);
                editor.putString("saldo",saldo);
                editor.putString("mess",mess);
                // commit() writes synchronously, so MainActivity, started just below, finds these
                // values when it reads them in onCreate.
                editor.commit(); //confirmar actualización

                Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // finish() removes the login screen, so pressing back in MainActivity does not
                // return here.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }



    public void registro(View v){
        Intent intent = new Intent(this,RegistroActivity.class);
        startActivity(intent);
    }

    public void QRLector(View v){
        Intent i = new Intent(this,QRLectorActivity.class);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(i,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results with another request code are ignored; a SUCCESS result with data puts the
        // scanned text into the user field, and other result codes for request 0 go to the
        // superclass.
        if( requestCode == 0 ){
            if( resultCode == CommonStatusCodes.SUCCESS ){
                if( data != null) {
                    Barcode barcode = data.getParcelableExtra("barcode");
                    txtUser.setText(barcode.displayValue);
                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
