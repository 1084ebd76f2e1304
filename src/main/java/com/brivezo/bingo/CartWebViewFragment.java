/*
 * Shows the room's card page inside a WebView. The fragment reads the stored user name from the
 * "profile" preferences, appends it encoded as a query parameter, and loads the page with
 * JavaScript on and a transparent background.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CartWebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_cart_web_view,container,false);
        SharedPreferences preferences = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Uri.encode percent-escapes reserved characters, so a name such as "a b" is sent as
        // "a%20b" and cannot break the query string.
        String name = Uri.encode(preferences.getString("usuario",null));

        String url = "http://room.bingohall.example/maya/movil/movil2.php?user_name="+name;

        WebView wv = view.findViewById(R.id.WebView);

        // A transparent background lets the activity layout behind the fragment show through until
        // the page paints.
        wv.setBackgroundColor(Color.TRANSPARENT );
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(url);
        wv.getSettings().setAppCacheEnabled(false);
        wv.clearCache(true);
        // Keep every navigation inside this WebView
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        return view;
    }

    /**
     * ClasicRoom implements this listener with an empty method, and nothing in this fragment calls
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}
