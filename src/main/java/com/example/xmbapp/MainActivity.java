/*
 * Hosts the Flutter UI with FlutterActivity's default behavior, adding nothing of its own.
 */
package com.example.xmbapp;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
