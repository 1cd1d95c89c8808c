/*
 * Wraps Context queries for permissions, system features, system services and the current process
 * name, turning lookup failures into false, null or a fallback instead of exceptions.
 * hasAllPermissions and hasAnyPermissions build on hasPermission, and the withSystemService
 * overloads build on systemServiceOf. currentProcessName tries several sources in turn and always
 * returns a non-empty name.
 */
package com.belvelix.ogm.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.base.Strings;

import java.util.Objects;

public class AndroidContexts {
    public static boolean hasPermission(Context context, String permission) {
        try {
            // checkCallingOrSelfPermission also counts a permission held by an IPC caller. Any
            // exception counts as not granted.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * With no permissions given, this returns true.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        for (var permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no permissions given, this returns false.
     */
    public static boolean hasAnyPermissions(Context context, String... permissions) {
        for (var permission : permissions) {
            if (hasPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null package manager or a thrown exception both yield false.
     */
    public static boolean hasSystemFeature(Context context, String feature) {
        var pm = context.getPackageManager();
        if (pm != null) {
            try {
                if (pm.hasSystemFeature(feature)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    @Nullable
    public static <T> T systemServiceOf(Context context, Class<T> clazz, String name) {
        try {
            var result = context.getSystemService(name);
            if (result != null && clazz.isInstance(result)) {
                return clazz.cast(result);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Nullable
    public static <T, R> R withSystemService(Context context, Class<T> clazz, String name, Function<T, R> fn) {
        var service = systemServiceOf(context, clazz, name);
        if (service != null) {
            try {
                return fn.apply(service);
            } catch (Throwable cause) {
                return null;
            }
        }
        return null;
    }

    /**
     * Falls back to defaultValue when the other overload gives null. If defaultValue is also null,
     * requireNonNullElse throws a NullPointerException.
     */
    public static <T, R> R withSystemService(Context context, Class<T> clazz, String name, Function<T, R> fn, R defaultValue) {
        var value = withSystemService(context, clazz, name, fn);
        if (value != null) {
            return value;
        }
        return Objects.requireNonNullElse(defaultValue, value);
    }

    @SuppressLint("DiscouragedPrivateApi")
    public static String currentProcessName(Context context) {
        // Sources are tried in order: Application.getProcessName on API 28 and later, then
        // ActivityThread by reflection, then the running-process entry with this pid, and finally
        // the pid itself.
        String processName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (Strings.isNullOrEmpty(processName)) {
            try {
                var clazz = Class.forName("android.app.ActivityThread");
                processName = (String) clazz
                    .getDeclaredMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? "currentProcessName" : "currentPackageName")
                    .invoke(null);
            } catch (Throwable cause) {
                Log.w("AndroidContexts", "Failed to query process name", cause);
                // A failed reflective call resets the name so the later fallbacks still run.
                processName = "";
            }
        }
        ActivityManager am = AndroidContexts.systemServiceOf(context, ActivityManager.class, Context.ACTIVITY_SERVICE);
        int myPid = Process.myPid();
        var processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            if (Strings.isNullOrEmpty(processName)) {
                for (var process : processes) {
                    if (process.pid == myPid) {
                        processName = process.processName;
                        break;
                    }
                }
            }
            if (!Strings.isNullOrEmpty(processName)) {
                // Suffix with the distance to the lowest other pid sharing this process name
                int lowestOtherPid = Integer.MAX_VALUE;
                for (var process : processes) {
                    if (processName.equals(process.processName) && (process.pid != myPid)) {
                        lowestOtherPid = Math.min(lowestOtherPid, process.pid);
                    }
                }
                // For example, myPid 1250 with another "app:svc" process at pid 1200 gives
                // "app:svc.50". An own pid below the other gives a negative suffix such as ".-50".
                if (lowestOtherPid != Integer.MAX_VALUE) {
                    processName += "." + (myPid - lowestOtherPid);
                }
            }
        }
        if (Strings.isNullOrEmpty(processName)) {
            // Last resort: the pid as decimal text.
            processName = Integer.toString(myPid);
        }
        return processName;
    }
}
