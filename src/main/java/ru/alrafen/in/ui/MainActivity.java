package ru.alrafen.in.ui;

import android.app.Activity;

/**
 * Stand-in for the fuller app's shop screen, opened with the extras SID (the shop) and TERM (the
 * search text): not part of this code. It is an empty screen that lets the fragment open it.
 */
public class MainActivity extends Activity {
}
