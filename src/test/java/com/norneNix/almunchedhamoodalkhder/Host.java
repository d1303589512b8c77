package com.norneNix.almunchedhamoodalkhder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host's part that Robolectric leaves out: it builds the services the app starts
 * or binds, delivers their intents and hands a bound service's binder to the caller's
 * ServiceConnection. Shared by the tests and the start runner.
 */
public final class Host
    {
        private static Application application;
        private static final Map<Class<?>, Service> services = new HashMap<>();

        private Host()
            {
            }

        private static Application app()
            {
                Application current = RuntimeEnvironment.getApplication();
                if (current != application)
                    {
                        application = current;
                        services.clear();
                    }
                return current;
            }

        /**
         * The running instance of a service, created on first use. Its binder is what a later
         * bindService for it hands back.
         */
        @SuppressWarnings("unchecked")
        public static <T extends Service> T service(Class<T> type)
            {
                Application app = app();
                T service = (T) services.get(type);
                if (service == null)
                    {
                        Intent intent = new Intent(app, type);
                        service = Robolectric.buildService(type, intent).create().get();
                        services.put(type, service);
                        IBinder binder = service.onBind(intent);
                        if (binder != null)
                            {
                                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                        intent, new ComponentName(app, type), binder);
                            }
                    }
                return service;
            }

        /**
         * Stops a running service as the system does (onDestroy) and forgets it, so the next
         * start or bind builds a new instance.
         */
        public static void stop(Class<? extends Service> type)
            {
                app();
                Service service = services.remove(type);
                if (service != null)
                    {
                        service.onDestroy();
                    }
            }

        /** Delivers one intent to its service: onHandleIntent for an IntentService, else onStartCommand. */
        public static void deliver(Intent intent)
            {
                try
                    {
                        Class<?> type = Class.forName(intent.getComponent().getClassName());
                        Service service = service(type.asSubclass(Service.class));
                        if (service instanceof IntentService)
                            {
                                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                                handle.setAccessible(true);
                                handle.invoke(service, intent);
                            }
                        else
                            {
                                service.onStartCommand(intent, 0, 1);
                            }
                    }
                catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
            }

        /** Runs every service start the app asked for, and what those start in turn, then the main looper. */
        public static void runStartedServices()
            {
                Application app = app();
                ShadowLooper.idleMainLooper();
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null)
                    {
                        deliver(next);
                        ShadowLooper.idleMainLooper();
                    }
            }
    }
