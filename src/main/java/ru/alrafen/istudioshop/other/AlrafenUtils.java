/*
 * Two helpers: a random version-4 UUID as a string, and a toast shown at once for the given
 * duration.
 */
package ru.alrafen.istudioshop.other;

import android.content.Context;
import android.widget.Toast;

import java.util.UUID;

public class AlrafenUtils {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static void showToastMsg(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
