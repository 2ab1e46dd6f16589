/*
 * Stands in for the Android system around the app's services in Robolectric tests.
 * runStartedServices drains the queue of started intents: an IntentService gets each intent in a
 * fresh instance, and any other service gets onStartCommand on the one instance that service()
 * resolves. A static map of these instances is tied to the current Robolectric application and
 * emptied when a new one appears. settle() runs after each delivery, so work that background
 * threads post to the main looper runs before the next intent. field() and texts() let the tests
 * read a screen's private state and the text it shows.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the system does for the app under Robolectric: runs started services, lets the main looper and background tasks settle. */
final class TestHost
{
	/**
	 * One receiving instance per service class, filled by service() and adopt() and dropped when
	 * the application changes.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static Application application;

	/** Runs the main looper, giving background tasks time to post their results. */
	static void settle()
	{
		// Ten rounds of idling plus a 20 ms sleep give background threads about 200 ms to post
		// their results; anything posted later is not run by this call.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// An interrupt ends the waiting at once.
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** Hands every started intent to its service, as the system does; IntentServices handle it at once. */
	static void runStartedServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a fresh application, which is compared by identity, so
		// instances kept from an earlier test never receive intents.
		if (app != application) {
			services.clear();
			application = app;
		}
		// At most 20 intents are delivered per call; any still queued stay for the next call.
		for (int round = 0; round < 20; round++) {
			Intent intent = shadowOf(app).getNextStartedService();
			// An empty queue gets one settle first, because a service handled just before may
			// start another from a background task; only a second empty look ends the loop.
			if (intent == null) {
				settle();
				intent = shadowOf(app).getNextStartedService();
				if (intent == null) {
					return;
				}
			}
			Class<? extends Service> type = serviceClass(intent);
			String action = intent.getAction();
			// Only plain services whose intent has no action or one ending in .action.START are
			// skipped; an intent with an action ending in .PLAY, for example, still reaches
			// onStartCommand.
			if (!IntentService.class.isAssignableFrom(type) && (action == null || action.endsWith(".action.START"))) {
				continue; // Robolectric records a bind as a start too; a bind is no start command
			}
			if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets a new IntentService instance that is created and handles it on
				// this thread, so its work is done before the next round.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			} else {
				// The loop round is passed as the startId, so ids rise within one call but start
				// again at 0 on the next.
				service(type).onStartCommand(intent, 0, round);
			}
			settle();
		}
	}

	/** The running instance of a service: the one handed in with {@link #adopt}, the one its class keeps, else a new one. */
	static Service service(Class<? extends Service> type)
	{
		Service service = services.get(type);
		for (Field field : type.getDeclaredFields()) {
			// When the map has no instance, a static field of the service's own type is read, and
			// the first non-null one found wins; that instance is not put in the map.
			if (service == null && field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				try { service = (Service) field.get(null); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
			}
		}
		if (service == null) {
			// A new instance goes through onCreate before its first start command and is kept for
			// the later ones.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return service;
	}

	/** Makes a service instance (e.g. the one a screen bound) the one that gets started intents. */
	static void adopt(Service service)
	{
		// Intents already queued go to the previous instance first, so only intents started after
		// this call reach the adopted one.
		runStartedServices();
		services.put(service.getClass(), service);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try {
			// The intent must name a component: an implicit intent has none, and getComponent()
			// then gives null, which throws here.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a private field of a screen. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name)
	{
		try {
			// Only fields declared on the owner's own class are found, not inherited ones, and a
			// name that is not there becomes an IllegalStateException.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of all visible text views under a view. */
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		// A hidden or gone view drops its whole subtree, even children that are marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Texts come depth-first, a parent's before its children's, and any TextView subclass,
		// such as a button, counts; an empty text gives an empty string.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
