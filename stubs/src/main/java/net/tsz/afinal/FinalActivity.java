/* Stand-in for the afinal library's FinalActivity (not served by any registry): an Activity that,
 * after each setContentView, injects the fields annotated with @ViewInject (findViewById) and binds
 * their click methods by reflection. initInjectedView(target, root) does the same for fragments. */
package net.tsz.afinal;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FinalActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initInjectedView(this, getWindow().getDecorView());
    }

    /** Fills every @ViewInject field of target (and its superclasses) from views under root. */
    public static void initInjectedView(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = root.findViewById(inject.id());
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (Exception e) {
                    Log.e("FinalActivity", "cannot inject " + field, e);
                    continue;
                }
                // Only click is bound here; afinal's ViewInject also declares longClick and
                // itemClick method names and wires those listeners, which this stub leaves out.
                if (view != null && inject.click().length() > 0) {
                    view.setOnClickListener(new ClickBinding(target, inject.click()));
                }
            }
        }
    }

    private static final class ClickBinding implements View.OnClickListener {
        private final Object target;
        private final String methodName;

        ClickBinding(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        @Override
        public void onClick(View v) {
            Method method = findMethod(target.getClass(), methodName);
            if (method == null) {
                throw new IllegalStateException("no method " + methodName + "(View) on " + target.getClass().getName());
            }
            try {
                method.setAccessible(true);
                method.invoke(target, v);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private static Method findMethod(Class<?> c, String name) {
            for (; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, View.class);
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            return null;
        }
    }
}
