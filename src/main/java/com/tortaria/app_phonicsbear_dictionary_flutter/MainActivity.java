/*
 * Declares an Android activity with no overrides, so every behavior comes from FlutterActivity.
 */
package com.tortaria.app_phonicsbear_dictionary_flutter;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
