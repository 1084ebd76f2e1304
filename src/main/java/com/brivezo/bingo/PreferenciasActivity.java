/*
 * Account screen that shows server pages in a WebView for the user stored in the "profile"
 * preferences. onCreate loads the profile page, and each toolbar menu item loads another page with
 * the same encoded user name as a query parameter.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PreferenciasActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    private String usu;

    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE );
        // Uri.encode escapes the name so spaces or & cannot break the query string; for example "a
        // b&c" becomes "a%20b%26c".
        usu = Uri.encode(sharedPreferences.getString("usuario", null));

        WebView wb = findViewById(R.id.webView);
        WebSettings webSettings = wb.getSettings();
        wb.setBackgroundColor(Color.TRANSPARENT);
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        wb.setWebViewClient(new WebViewClient());
        wb.loadUrl("http://movil.bingo.example/cuenta/index.php?usuario="+usu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The WebView is configured again on each selection, with the same settings as in
        // onCreate, before the chosen page loads.
        WebView wb = findViewById(R.id.webView);
        WebSettings webSettings = wb.getSettings();
        wb.setBackgroundColor(Color.TRANSPARENT);
        webSettings.setJavaScriptEnabled(true);
        wb.setWebViewClient(new WebViewClient());
        String param = "?usuario=";
        //Acceso a las diferentes secciones de CUENTA USUARIO

        switch (item.getItemId()) {

            case R.id.perfil:
                wb.loadUrl("http://movil.bingo.example/cuenta/index.php"+param+usu);
                break;
            case R.id.tarjeta:
                wb.loadUrl("http://movil.bingo.example/cuenta/tarjeta.php"+param+usu);
                break;
            case R.id.credito:
                wb.loadUrl("http://movil.bingo.example/cuenta/credito.php"+param+usu);
                break;
            case R.id.premios:
                // The prizes page takes the user name under u instead of usuario.
                param = "?u=";
                wb.loadUrl("http://movil.bingo.example/cuenta/premios.php"+param+usu);
                break;
            case R.id.notificaciones:
                wb.loadUrl("http://movil.bingo.example/cuenta/notificaciones.php"+param+usu);
                break;
        }

        // Returns true for every item, including ids not matched above, which load nothing.
        return true;
    }
}
