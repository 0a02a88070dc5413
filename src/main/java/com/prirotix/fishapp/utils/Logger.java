/*
 * Wraps Android's Log with a fixed tag per instance and adds a helper that renders an Intent,
 * including its extras, as readable text. Every logging method checks isLoggable, then calls the
 * matching Log level, formatting its arguments first in the format variants. intentToString hands
 * each extra to one of three private helpers depending on its type. bundleToString calls itself
 * for nested Bundles and tracks depth so that each level is indented further. valueToString sends
 * arrays and collections to their own helpers.
 */
package com.prirotix.fishapp.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class Logger {

    /**
     * Shared instance with a fixed tag; other instances get their tag from the constructor.
     */
    public static final Logger LOGGER = new Logger("ShizukuManager");
    
    private String TAG;
    
    public Logger(String TAG) {
        this.TAG = TAG;
    }
    
    /**
     * Returns true whatever the tag and level, so every method below writes to Logcat; each
     * variant checks through here, so a filter placed here applies to all of them.
     */
    public boolean isLoggable(String tag, int level) {
        // Logcat 是否输出日志
        return true;
    }

    public void v(String msg) {
        if (isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, msg);
        }
    }

    /**
     * Locale.ENGLISH keeps digits and decimal separators the same on every device; a format string
     * that doesn't match args makes String.format throw before anything is logged.
     */
    public void v(String format, Object... args) {
        if (isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    public void v(String msg, Throwable tr) {
        if (isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, msg, tr);
        }
    }

    public void d(String msg) {
        if (isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public void d(String format, Object... args) {
        if (isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    public void d(String msg, Throwable tr) {
        if (isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg, tr);
        }
    }

    public void i(String msg) {
        if (isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg);
        }
    }

    public void i(String format, Object... args) {
        if (isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }
    
    public void i(String msg, Throwable tr) {
        if (isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg, tr);
        }
    }

    public void w(String msg) {
        if (isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, msg);
        }
    }

    public void w(String format, Object... args) {
        if (isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    /**
     * The Throwable comes first here so it is not absorbed into the varargs as a format argument.
     */
    public void w(Throwable tr, String format, Object... args) {
        if (isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, String.format(Locale.ENGLISH, format, args), tr);
        }
    }

    public void w(String msg, Throwable tr) {
        if (isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, msg, tr);
        }
    }

    public void e(String msg) {
        if (isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, msg);
        }
    }

    public void e(String format, Object... args) {
        if (isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    public void e(String msg, Throwable tr) {
        if (isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, msg, tr);
        }
    }

    public void e(Throwable tr, String format, Object... args) {
        if (isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, String.format(Locale.ENGLISH, format, args), tr);
        }
    }

    /**
     * Returns "null" for a null intent; otherwise appends action, data, type, categories if any,
     * flags, then one line per extra.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) return "null";
        
        StringBuilder sb = new StringBuilder();
        // The hash lets dumps of the same Intent object be matched in the log.
        sb.append("Intent@").append(Integer.toHexString(intent.hashCode())).append("{ ");
        
        // 基本属性
        sb.append("action=").append(intent.getAction());
        sb.append(" data=").append(intent.getDataString());
        sb.append(" type=").append(intent.getType());
        
        // 类别
        Set<String> categories = intent.getCategories();
        // Categories are left out entirely when the set is null or empty, while action, data and
        // type always print, as "null" when absent.
        if (categories != null && !categories.isEmpty()) {
            sb.append(" categories=").append(categories);
        }
        
        // 标志
        sb.append(" flags=").append(intent.getFlags());
        
        // 额外数据
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" extras={");
            Set<String> keys = extras.keySet();
            // Each extra goes on its own line indented four spaces, which is why nested Bundles
            // start at depth 1.
            for (String key : keys) {
                sb.append("\n    ").append(key).append("=");
                Object value = extras.get(key);
                
                if (value instanceof Bundle) {
                    sb.append(bundleToString((Bundle) value, 1));
                } else if (value instanceof Parcelable) {
                    sb.append(parcelableToString((Parcelable) value));
                } else {
                    // 处理基本数据类型和其他对象
                    sb.append(valueToString(value));
                }
            }
            sb.append("\n}");
        } else {
            sb.append(" extras=null");
        }
        
        sb.append(" }");
        return sb.toString();
    }
    
    /**
     * Entries are indented depth*4 spaces: at depth 1 an entry line starts with 4 spaces, and a
     * Bundle nested inside it puts its entries at 8.
     */
    private static String bundleToString(Bundle bundle, int depth) {
        if (bundle == null) return "null";
        
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle {");
        
        // 缩进
        String indent = "\n" + String.join("", Collections.nCopies(depth * 4, " "));
        
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            sb.append(indent).append(key).append("=");
            Object value = bundle.get(key);
            
            // Only Bundles are handled specially at this level; a Parcelable here goes through
            // valueToString and prints its own toString.
            if (value instanceof Bundle) {
                sb.append(bundleToString((Bundle) value, depth + 1));
            } else {
                sb.append(valueToString(value));
            }
        }
        
        // The closing brace sits one level out, at (depth-1)*4 spaces: 0 at depth 1 and 4 at depth
        // 2, lining up with the key that opened it.
        sb.append("\n").append(String.join("", Collections.nCopies((depth - 1) * 4, " "))).append("}");
        return sb.toString();
    }
    
    private static String parcelableToString(Parcelable parcelable) {
        return parcelable.getClass().getSimpleName() + "@" + Integer.toHexString(parcelable.hashCode());
    }
    
    private static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        
        Class<?> clazz = value.getClass();
        
        // 处理数组
        if (clazz.isArray()) {
            return arrayToString(value);
        }
        
        // 处理集合
        if (value instanceof Collection) {
            return collectionToString((Collection<?>) value);
        }
        
        // 默认调用toString
        return value.toString();
    }
    
    /**
     * Reflection lets this handle primitive arrays too: an int[] of 1 and 2 gives "[1, 2]".
     * Elements are appended as objects, so an array nested inside prints in its default form.
     */
    private static String arrayToString(Object array) {
        if (array == null) return "null";
        
        int length = Array.getLength(array);
        StringBuilder sb = new StringBuilder("[");
        
        for (int i = 0; i < length; i++) {
            if (i > 0) sb.append(", ");
            Object item = Array.get(array, i);
            sb.append(item);
        }
        
        sb.append("]");
        return sb.toString();
    }
    
    private static String collectionToString(Collection<?> collection) {
        if (collection == null) return "null";
        
        return collection.toString();
    }
}
