package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for SDL3's Java layer, which no registry serves: it only loads the named libraries. */
public class SDLActivity extends Activity {
  // Set by the host, as no native main runs here.
  public static boolean mSDLMainFinished;

  protected String[] getLibraries() {
    return new String[0];
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (final String library : getLibraries()) {
      try {
        System.loadLibrary(library);
      } catch (UnsatisfiedLinkError e) {
        Log.w("SDL", "Cannot load library " + library, e);
      }
    }
  }
}
