/*
 * Base fragment that joins the same event fan-out: it can hold its own child EventsFragment list
 * and passes each event it receives to every child in order. Children are matched by calling
 * equals on each stored uid, so setUid must run before a fragment is registered. On detach it
 * removes itself from its host, which therefore must be an EventsActivity.
 */
package ru.pelvitra.zvezdatv.common.EventFramework;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.UUID;

public class EventsFragment extends Fragment implements EventsHandler {

	public UUID uid;

	public void setUid() {
		// Each call makes a new random UUID, so calling it again after registering means the
		// stored entry no longer matches this fragment.
		uid = UUID.randomUUID();
	}

	ArrayList<EventsFragment> internalHandlers;

	@Override
	public void onEvent(String event, int value, Object object) {
		if(internalHandlers != null) {
			for (int i = 0; i < internalHandlers.size(); i++) {
				internalHandlers.get(i).onEvent(event, value, object);
			}
		}
	}
	
	public void registerEventsFragment (EventsFragment handler) {
		if(internalHandlers == null) internalHandlers = new ArrayList<EventsFragment>();
		
		for (int i = 0; i < internalHandlers.size(); i++) {
			EventsFragment item = internalHandlers.get(i);
			if (item.uid.equals(handler.uid)) {
				internalHandlers.remove(item);
				break;
			}
		}
		
		internalHandlers.add(handler);
	}
	
	public void unregisterEventsFragment(EventsFragment handler) {
		if(internalHandlers == null) internalHandlers = new ArrayList<EventsFragment>();
		
		for (int i = 0; i < internalHandlers.size(); i++) {
			EventsFragment item = internalHandlers.get(i);
			if (item.uid.equals(handler.uid)) {
				internalHandlers.remove(item);
				break;
			}
		}
	}
	
	public void clearAllHandlers() {
		if(internalHandlers == null) internalHandlers = new ArrayList<EventsFragment>();
		
		internalHandlers.clear();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((EventsActivity)getActivity()).unregisterEventsFragment(this);
	}
}
