/*
 * Wraps a CPU-control object that the Android power service creates through a reflectively
 * looked-up newHtcCpuCtrl method. At class load, if HDKLib0Util.getHDKBaseVersion() is above 0,
 * init reads int constants from android.os.PowerManager and caches the five frequency levels in
 * flagsArray. The static accessors return those constants, or throw ReflectionFailedException when
 * the lookup did not happen or failed. The constructor checks the flags and minfreq pair, then
 * creates and keeps the service's control object. acquire and release forward to that object, and
 * the Method handles they use are cached in static fields that all instances share.
 */
package com.htc.lib3.android.os;

import android.content.Context;

import com.htc.lib0.HDKLib0Util;
import com.htc.lib0.ReflectionFailedException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HtcPMCpuCtrl {

    private static Field sCPU_MIN_FREQ = null;
    private static Field sCPU_MIN_NUM = null;
    private static Field sCPU_FREQ_LOWEST = null;
    private static Field sCPU_FREQ_LOW = null;
    private static Field sCPU_FREQ_MEDIUM = null;
    private static Field sCPU_FREQ_HIGH = null;
    private static Field sCPU_FREQ_HIGHEST = null;
    private static Field sCPU_NUM_DUAL = null;
    private static Class sHtcPM = null;
    private static Method sMethod_newHtcCpuCtrl = null;
    private static Method sMethod_acquire_long = null;
    private static Method sMethod_release = null;
    private static Method sMethod_isHeld = null;
    private Object mHtcCpuCtrl;
    /**
     * The five CPU_FREQ_* levels in order from lowest to highest; isValidFlags matches minfreq
     * against these entries.
     */
    private static int[] flagsArray = new int[5];

    static {
        // Runs once when the class loads. Lookup failures are only printed, which leaves the
        // affected fields null, so later calls fail with ReflectionFailedException instead of the
        // class failing to load.
        init();
    }

    @SuppressWarnings("rawtypes")
    private static void init() {
        try {
            // When the version is 0 or less, nothing is looked up and every reflective field stays
            // null.
            if (HDKLib0Util.getHDKBaseVersion() > 0) {
                sHtcPM = Class.forName("android.os.PowerManager");
                sCPU_MIN_FREQ = sHtcPM.getDeclaredField("CPU_MIN_FREQ");
                sCPU_MIN_NUM = sHtcPM.getDeclaredField("CPU_MIN_NUM");
                sCPU_FREQ_LOWEST = sHtcPM.getDeclaredField("CPU_FREQ_LOWEST");
                sCPU_FREQ_LOW = sHtcPM.getDeclaredField("CPU_FREQ_LOW");
                sCPU_FREQ_MEDIUM = sHtcPM.getDeclaredField("CPU_FREQ_MEDIUM");
                sCPU_FREQ_HIGH = sHtcPM.getDeclaredField("CPU_FREQ_HIGH");
                sCPU_FREQ_HIGHEST = sHtcPM.getDeclaredField("CPU_FREQ_HIGHEST");
                sCPU_NUM_DUAL = sHtcPM.getDeclaredField("CPU_NUM_DUAL");
                // The constants are static, so Field.getInt ignores its object argument; passing
                // the Class object is harmless.
                flagsArray[0] = sCPU_FREQ_LOWEST.getInt(sHtcPM);
                flagsArray[1] = sCPU_FREQ_LOW.getInt(sHtcPM);
                flagsArray[2] = sCPU_FREQ_MEDIUM.getInt(sHtcPM);
                flagsArray[3] = sCPU_FREQ_HIGH.getInt(sHtcPM);
                flagsArray[4] = sCPU_FREQ_HIGHEST.getInt(sHtcPM);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static int FLAG_CPU_MIN_FREQ() throws ReflectionFailedException {
        // Both checks are needed because init can stop partway: sHtcPM can be set while a later
        // getDeclaredField has thrown.
        if (sCPU_MIN_FREQ != null && sHtcPM != null) {
            try {
                return sCPU_MIN_FREQ.getInt(sHtcPM);
            } catch (IllegalAccessException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
            } catch (IllegalArgumentException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
            }
        } else {
            throw new ReflectionFailedException();
        }
    }

    public static int FLAG_CPU_MIN_NUM() throws ReflectionFailedException {
        if (sCPU_MIN_NUM != null && sHtcPM != null) {
            try {
                return sCPU_MIN_NUM.getInt(sHtcPM);
            } catch (IllegalAccessException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
            } catch (IllegalArgumentException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
            }
        } else {
            throw new ReflectionFailedException();
        }
    }

    public static int CPU_FREQ_HIGHEST() throws ReflectionFailedException {
        if (sCPU_FREQ_HIGHEST != null && sHtcPM != null) {
            try {
                return sCPU_FREQ_HIGHEST.getInt(sHtcPM);
            } catch (IllegalAccessException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
            } catch (IllegalArgumentException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
            }
        } else {
            throw new ReflectionFailedException();
        }
    }

    public static int CPU_NUM_DUAL() throws ReflectionFailedException {
        if (sCPU_NUM_DUAL != null && sHtcPM != null) {
            try {
                return sCPU_NUM_DUAL.getInt(sHtcPM);
            } catch (IllegalAccessException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
            } catch (IllegalArgumentException e) {
                throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
            }
        } else {
            throw new ReflectionFailedException();
        }
    }

    /**
     * Any of the FLAG_/CPU_ accessors used in the check can throw ReflectionFailedException before
     * argument validation finishes, for example when init was skipped.
     */
    public HtcPMCpuCtrl(Context context, int flags, int minfreq, String tag) throws ReflectionFailedException {
        Object service = context.getSystemService(Context.POWER_SERVICE);

        // If flags contain every bit of CPU_MIN_FREQ, minfreq must be one of the five cached
        // levels. Otherwise, if flags contain every bit of CPU_MIN_NUM, minfreq must equal
        // CPU_NUM_DUAL. If flags contain neither, the call always throws. For example, flags =
        // CPU_MIN_FREQ with minfreq = CPU_FREQ_HIGH passes, while the same flags with minfreq =
        // CPU_NUM_DUAL pass only if that value happens to equal one of the levels.
        if (((FLAG_CPU_MIN_FREQ() & flags) == FLAG_CPU_MIN_FREQ())
                        ? (!isValidFlags(minfreq))
                        : (((FLAG_CPU_MIN_NUM() & flags) == FLAG_CPU_MIN_NUM())
                                        ? (minfreq != CPU_NUM_DUAL())
                                        : true)) {
            throw new IllegalArgumentException();
        }

        // The boxed values must be in the same order as the (int, int, String) signature looked up
        // below.
        Object[] params = { flags, minfreq, tag };

        try {
            // The method is resolved against the first service's runtime class and then reused by
            // every later instance.
            if (sMethod_newHtcCpuCtrl == null) {
                sMethod_newHtcCpuCtrl = service.getClass().getMethod("newHtcCpuCtrl", int.class, int.class, String.class);
            }
            mHtcCpuCtrl = sMethod_newHtcCpuCtrl.invoke(service, params);
        } catch (IllegalAccessException e) {
            throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new ReflectionFailedException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new ReflectionFailedException();
        }

        // Because a null result is rejected here, every successfully constructed instance holds a
        // non-null control object.
        if (mHtcCpuCtrl == null) {
            throw new ReflectionFailedException();
        }
    }

    /**
     * Scans the five cached levels and returns true on the first exact match.
     */
    private boolean isValidFlags(int minfreq) {
        boolean isValid = false;
        for (int flag : flagsArray) {
            if (minfreq == flag) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    public void acquire(long timeout) throws ReflectionFailedException {
        if (mHtcCpuCtrl == null) {
            throw new ReflectionFailedException();
        }
        // The limit is inclusive: 60000 passes and 60001 throws. Zero and negative timeouts are
        // not checked here and are passed on as they are.
        if (timeout > 60000) {
            throw new IllegalArgumentException("timout should be smaller than 60 seconds.");
        }
        try {
            if (sMethod_acquire_long == null) {
                // The method is looked up with a primitive long parameter; invoke unboxes the
                // autoboxed timeout to match it.
                sMethod_acquire_long = mHtcCpuCtrl.getClass().getMethod("acquire", long.class);
            }
            sMethod_acquire_long.invoke(mHtcCpuCtrl, timeout);
        } catch (IllegalAccessException e) {
            throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new ReflectionFailedException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new ReflectionFailedException();
        }
    }

    public void release() throws ReflectionFailedException {
        if (mHtcCpuCtrl == null) {
            throw new ReflectionFailedException();
        }
        try {
            if (sMethod_release == null) {
                // A null parameter-type array selects the no-argument release method, and the null
                // argument array below invokes it with no arguments.
                sMethod_release = mHtcCpuCtrl.getClass().getMethod("release", null);
            }
            sMethod_release.invoke(mHtcCpuCtrl, null);
        } catch (IllegalAccessException e) {
            throw new ReflectionFailedException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new ReflectionFailedException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new ReflectionFailedException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new ReflectionFailedException();
        }
    }

}
