// Stand-in for the Flutter engine's FlutterActivity, which no package registry serves:
// a plain Activity that hosts nothing, so that the Flutter version's MainActivity builds and starts.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
