/*
 * Collects name, user and password from three fields, posts them to init.php as a registro
 * operation through SendData, and waits for the answer. The answer's profile.mess is always
 * toasted, and the screen closes only when profile.status is the text true. A refused registration
 * therefore leaves the form filled for another try.
 */
package com.brivezo.bingo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {

    EditText txtNombre, txtUser, txtPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        // The fields are looked up once here and read later by registrar, so registrar must not
        // run before onCreate; it takes a View, the shape an android:onClick handler needs.
        txtNombre = findViewById(R.id.txtNombre);
        txtUser = findViewById(R.id.txtUser);
        txtPass = findViewById(R.id.txtPass);
    }

    public void registrar(View v) {
        JSONObject jsonParam = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            userData.put("name", txtNombre.getText().toString());
            userData.put("user", txtUser.getText().toString());
            userData.put("pass", txtPass.getText().toString());
            userData.put("op", "registro");
            // The server expects the fields nested under UserData, e.g.
            // {"UserData":{"name":"Ana","user":"ana","pass":"secreta","op":"registro"}}.
            jsonParam.put("UserData", userData);

            SendData task = new SendData(this);
            // get() waits for the background POST to finish; on an unreachable server SendData
            // returns an empty string, which new JSONObject rejects with a JSONException, so
            // nothing is toasted and the screen stays open.
            String response = task.execute("http://movil.bingo.example/init.php", jsonParam.toString()).get();

            JSONObject jsonChildNode = new JSONObject(response).getJSONObject("profile");
            String status = jsonChildNode.getString("status");
            String mess = jsonChildNode.getString("mess");

            Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
            // status is read with getString, so it is compared as text rather than as a boolean.
            if (status.contentEquals("true")) {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
}
