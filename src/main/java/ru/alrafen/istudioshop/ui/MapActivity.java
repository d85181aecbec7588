package ru.alrafen.istudioshop.ui;

import android.app.Activity;

/**
 * Stand-in for the fuller app's map, where the user refines the location by hand: a renderer that
 * is not part of this code. It is an empty screen that lets the fragment open it.
 */
public class MapActivity extends Activity {
}
