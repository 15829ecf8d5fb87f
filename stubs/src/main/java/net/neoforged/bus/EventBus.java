// Stand-in for NeoForge's event bus implementation net.neoforged.bus.EventBus: calls the @SubscribeEvent
// methods and listeners it was given, by event type and priority.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, String name, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one event");
            }
            method.setAccessible(true);
            Object instance = statics ? null : target;
            add(new Listener(target, type.getName() + "." + method.getName(), method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
                try {
                    method.invoke(instance, event);
                } catch (InvocationTargetException e) {
                    // A checked exception or Error from the method reaches post wrapped in a
                    // RuntimeException, while NeoForge's bus lets it out as thrown; needsGl walks
                    // the causes, so it still sees a wrapped GL failure.
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // The event type of a lambda is erased: the listener is offered every event, and an event of another
        // type is refused by the lambda's own cast, which is told apart from a cast failing inside the listener.
        Consumer<Event> call = event -> {
            try {
                ((Consumer<Event>) (Consumer<?>) listener).accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !trace[0].getClassName().equals(listener.getClass().getName())) {
                    throw e;
                }
            }
        };
        add(new Listener(listener, listener.getClass().getName(), Event.class, EventPriority.NORMAL, false, call));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(new Listener(listener, listener.getClass().getName(), eventType, EventPriority.NORMAL, false, event -> listener.accept((T) event)));
    }

    /** Removes what {@code register} or {@code addListener} added for the object. */
    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner() == target);
    }

    private void add(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (!listener.type().isInstance(event)) {
                continue;
            }
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            try {
                listener.call().accept(event);
            } catch (RuntimeException | LinkageError e) {
                if (!needsGl(e)) {
                    throw e;
                }
                // The game runs its client events on the render thread with GL; this host has no GL context, so a
                // listener that reaches OpenGL fails here: that is reported, and the event goes on to the others.
                if (GL_FAILURES.add(listener.name() + "/" + event.getClass())) {
                    System.err.println("A listener of " + event.getClass().getSimpleName() + ", " + listener.name() + ", needs GL, which this host has not: " + e);
                }
            }
        }
        return event;
    }

    private static final java.util.Set<String> GL_FAILURES = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Whether the failure came from LWJGL's OpenGL bindings (which need a GL context and its native library). */
    private static boolean needsGl(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith("org.lwjgl.opengl.")) {
                    return true;
                }
            }
            if (t instanceof NoClassDefFoundError && String.valueOf(t.getMessage()).contains("org.lwjgl.opengl.")) {
                return true;
            }
        }
        return false;
    }
}
