/*
 * Process-wide singleton that relays fired events to a single EventsHandler; each fireEvent
 * overload fills a missing value with 0 and a missing object with null before calling onEvent.
 */
package ru.pelvitra.zvezdatv.common.EventFramework;

public class EventsFramework {

	private static EventsFramework instance;
	private EventsHandler eventsHandler;

	public static EventsFramework getInstance() {

		EventsFramework localInstance = instance;
		if (localInstance == null) {
			synchronized (EventsFramework.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new EventsFramework();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Присоединяем обработчик
	 * @param context
	 */
	public void setEventsHandler(EventsHandler context)
	{
		// A later call replaces the earlier handler, and this must run before any fireEvent
		// because the field starts out null.
		this.eventsHandler = context;
	}

	public void fireEvent(String event)
	{
		this.eventsHandler.onEvent(event, 0, null);
	}

	public void fireEvent(String event, int value)
	{
		this.eventsHandler.onEvent(event, value, null);
	}

	public void fireEvent(String event, Object object)
	{
		this.eventsHandler.onEvent(event, 0, object);
	}

	public void fireEvent(String event, int value, Object object)
	{
		this.eventsHandler.onEvent(event, value, object);
	}

}
