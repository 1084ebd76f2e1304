/*
 * Inflates one fixed layout for the room's fragment slot and keeps no state; which fragment is
 * shown is decided by the room.
 */
package com.brivezo.bingo;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Shown in the room while the user's game is about to start
public class FragmentEsperar extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and passing true would add it twice.
        return inflater.inflate(R.layout.fragment_esperar, container, false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
