package com.norneNix.almunchedhamoodalkhder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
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
        private static final Map<Class<?>, IBinder> binders = new HashMap<>();
        /** The intents the app bound with: Robolectric lists them among the started services too. */
        private static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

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
                        binders.clear();
                        binds.clear();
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
                        binders.put(type, service.onBind(intent));
                    }
                return service;
            }

        /**
         * A bindService of the app: the service is built (or the running one taken) and its binder
         * set for this intent, so that it reaches the caller's ServiceConnection.
         */
        private static void bind(Intent intent)
            {
                try
                    {
                        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                        service(type);
                        binds.add(intent);
                        if (binders.get(type) != null)
                            {
                                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                                        intent, intent.getComponent(), binders.get(type));
                            }
                    }
                catch (ClassNotFoundException e)
                    {
                        throw new IllegalStateException(e);
                    }
            }

        /** The Android context as the host has it: a bindService goes through bind first (robolectric.properties names it). */
        @Implements(className = ShadowContextImpl.CLASS_NAME)
        public static class BindingContext extends ShadowContextImpl
            {
                @Implementation
                @Override
                protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
                    {
                        bind(intent);
                        return super.bindService(intent, connection, flags);
                    }
            }

        /**
         * Stops a running service as the system does (onDestroy) and forgets it, so the next
         * start or bind builds a new instance.
         */
        public static void stop(Class<? extends Service> type)
            {
                app();
                binders.remove(type);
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

        /**
         * Runs every service start the app asked for, and what those start in turn, then the main
         * looper. The binds that Robolectric lists with the starts are left out.
         */
        public static void runStartedServices()
            {
                Application app = app();
                ShadowLooper.idleMainLooper();
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null)
                    {
                        if (!binds.remove(next))
                            {
                                deliver(next);
                            }
                        ShadowLooper.idleMainLooper();
                    }
            }
    }
