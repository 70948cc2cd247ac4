/*
 * Base activity that fans events out to registered EventsFragment instances. onEvent passes each
 * event, in registration order, to every fragment in internalHandlers, and fragments are added or
 * removed by matching their uid.
 */
package ru.pelvitra.zvezdatv.common.EventFramework;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class EventsActivity extends AppCompatActivity implements EventsHandler {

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

		if (handler != null) {
			for (int i = 0; i < internalHandlers.size(); i++) {
				EventsFragment item = internalHandlers.get(i);
				// Registering a fragment whose uid is already listed drops the old entry first, so
				// the list holds one entry per uid and that fragment moves to the end.
				if (item.uid.equals(handler.uid)) {
					internalHandlers.remove(item);
					break;
				}
			}

			internalHandlers.add(handler);
		}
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

}
