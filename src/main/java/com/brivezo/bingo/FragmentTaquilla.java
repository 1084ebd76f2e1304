/*
 * Inflates the ticket-office prompt and makes its whole root view a button that starts the
 * Taquilla activity from the hosting activity.
 */
package com.brivezo.bingo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Shown in the room while the user holds no cards: its button opens the ticket office
public class FragmentTaquilla extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taquilla, container, false);
        // The listener sits on the root view rather than on a child, so a tap anywhere on the
        // fragment opens the office; RoomTest clicks getView() directly.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taquilla is started on top of the room with no flags, so the room stays below it
                // and is shown again when Taquilla finishes.
                startActivity(new Intent(getActivity(), Taquilla.class));
            }
        });
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
