package ru.pelvitra.zvezdatv.Fragments;

/**
 * The host activity must implement this; NewsFragment.onAttach throws for any other host.
 */
public interface OnFragmentInteractionListener {
    // changes to main (parent) activity interface
    void onUserAuthorized();
    void onUserLogout();
}
