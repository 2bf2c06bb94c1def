/* Stand-in for AndroidEventBus's EventBus (not served by any registry): objects register their
 * @Subscriber methods; post(event, tag) calls each registered method whose tag matches and whose
 * parameter accepts the event, on the main thread (directly when posted from it). */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    private final List<Subscription> subscriptions = new ArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                if (s.target == subscriber) {
                    return; // already registered
                }
            }
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Subscriber annotation = m.getAnnotation(Subscriber.class);
                    if (annotation != null && m.getParameterTypes().length == 1) {
                        m.setAccessible(true);
                        subscriptions.add(new Subscription(subscriber, m, annotation.tag()));
                    }
                }
            }
        }
    }

    public void unregister(Object subscriber) {
        synchronized (subscriptions) {
            subscriptions.removeIf(s -> s.target == subscriber);
        }
    }

    public void post(Object event, String tag) {
        final List<Subscription> matching = new ArrayList<>();
        synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                if (s.tag.equals(tag) && s.accepts(event)) {
                    matching.add(s);
                }
            }
        }
        // Every match runs on the main thread here. AndroidEventBus instead chooses the thread
        // from each subscriber's ThreadMode, which this stub's Subscriber does not declare.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(matching, event);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> deliver(matching, event));
        }
    }

    private void deliver(List<Subscription> matching, Object event) {
        for (Subscription s : matching) {
            boolean stillRegistered;
            synchronized (subscriptions) {
                stillRegistered = subscriptions.contains(s);
            }
            if (!stillRegistered) {
                continue;
            }
            try {
                s.method.invoke(s.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                Log.e("EventBus", "cannot call " + s.method, e);
            }
        }
    }

    private static final class Subscription {
        final Object target;
        final Method method;
        final String tag;

        Subscription(Object target, Method method, String tag) {
            this.target = target;
            this.method = method;
            this.tag = tag;
        }

        boolean accepts(Object event) {
            Class<?> p = method.getParameterTypes()[0];
            if (event == null) {
                return !p.isPrimitive();
            }
            return box(p).isInstance(event);
        }

        private static Class<?> box(Class<?> p) {
            if (!p.isPrimitive()) return p;
            if (p == int.class) return Integer.class;
            if (p == long.class) return Long.class;
            if (p == boolean.class) return Boolean.class;
            if (p == double.class) return Double.class;
            if (p == float.class) return Float.class;
            if (p == short.class) return Short.class;
            if (p == byte.class) return Byte.class;
            return Character.class;
        }
    }
}
