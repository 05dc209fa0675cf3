/*
 * Hosts the menu as a nested fragment. Each time its view is created, it puts a fresh MenuFragment
 * into menu_wrapper_anchor through its child fragment manager. MenuFragment later replaces itself
 * in that same container, so sub-screens are pushed onto and popped from this child manager's back
 * stack.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.PlayerControls;

public class MenuWrapperFragment extends Fragment {

    public static final String TAG = "g";

    private PlayerControls listener;
    View rootView;
    private String mParam1;
    private String mParam2;

    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);
        Fragment menuFragment = MenuFragment.newInstance();
        // This transaction is not added to the back stack, so the menu is the base entry that
        // popped sub-screens return to. Using replace keeps a recreated view from stacking a
        // second menu on the first.
        getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, menuFragment, MenuFragment.TAG).commit();
        return rootView;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This applies the same host check as the nested menu.
        if (context instanceof PlayerControls) {
            listener = (PlayerControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
