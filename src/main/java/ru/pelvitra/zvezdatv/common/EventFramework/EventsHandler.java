/*
 * Callback that receives a named event with an integer and an object payload.
 */
package ru.pelvitra.zvezdatv.common.EventFramework;

public interface EventsHandler {

	public void onEvent(String event, int value, Object object);
	
}
