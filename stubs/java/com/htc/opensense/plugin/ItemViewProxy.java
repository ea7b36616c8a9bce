// Stand-in for the Open Sense plug-in library (com.htc.opensense.plugin): a plug-in's description of one list row (a layout and the calls to make on its views), which the host turns into a view.
package com.htc.opensense.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ItemViewProxy {
    private int mLayout;
    private final List<Object[]> mActions = new ArrayList<Object[]>();

    public static ItemViewProxy obtain() {
        return new ItemViewProxy();
    }

    public void setItemLayout(int layoutId) {
        mLayout = layoutId;
    }

    public void setObject(int viewId, String methodName, Object value) {
        mActions.add(new Object[] {viewId, methodName, value});
    }

    public void setTextViewText(int viewId, CharSequence text) {
        setObject(viewId, "setText", text);
    }

    /** Inflates the row's layout and makes the recorded calls on its views; null without a layout. */
    public View apply(Context context, ViewGroup parent) {
        if (mLayout == 0) return null;
        View row = LayoutInflater.from(context).inflate(mLayout, parent, false);
        for (Object[] a : mActions) {
            View v = row.findViewById((Integer) a[0]);
            if (v == null) continue;
            for (Method m : v.getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals(a[1]) && p.length == 1 && (a[2] == null ? !p[0].isPrimitive() : wraps(p[0], a[2]))) {
                    try {
                        m.invoke(v, a[2]);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException(e);
                    }
                    break;
                }
            }
        }
        return row;
    }

    private static boolean wraps(Class<?> type, Object value) {
        if (type.isInstance(value)) return true;
        return type == int.class && value instanceof Integer || type == boolean.class && value instanceof Boolean
                || type == float.class && value instanceof Float || type == long.class && value instanceof Long;
    }
}
