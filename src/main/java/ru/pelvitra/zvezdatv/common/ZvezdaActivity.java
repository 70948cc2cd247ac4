/*
 * Base activity that joins the event framework activity with the fragment interaction listener.
 * Its broadcast dialog and user authorization callbacks have empty bodies, so calling them on this
 * class does nothing.
 */
package ru.pelvitra.zvezdatv.common;

import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsActivity;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;

public class ZvezdaActivity extends EventsActivity implements OnFragmentInteractionListener
{
    public void showBroadcastDialog(Broadcast broadcast)
    {

    }

    public void onCloseBroadcastDialog()
    {

    }

    @Override
    public void onUserAuthorized()
    {

    }

    @Override
    public void onUserLogout()
    {

    }
}
