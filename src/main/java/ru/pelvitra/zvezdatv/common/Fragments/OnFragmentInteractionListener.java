/*
 * Listener with two no-argument callbacks, one for user authorization and one for logout.
 */
package ru.pelvitra.zvezdatv.common.Fragments;

public interface OnFragmentInteractionListener {
	public void onUserAuthorized();
	public void onUserLogout();
}
