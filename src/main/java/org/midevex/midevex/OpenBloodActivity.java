/*
 * Hosts the game in an SDL activity that loads the SDL3 and midevex native libraries and copies
 * bundled mod assets into internal storage before SDL starts. It keeps the system bars hidden by
 * hiding them once after creation and again on every focus regain. Public helpers turn a level
 * into haptic feedback and report attached physical keyboards and pointing devices as a bitmask.
 * Activity results have their persistable read grants kept before SDL receives them.
 */
package org.midevex.midevex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

public class OpenBloodActivity extends SDLActivity {
  @Override
  protected String[] getLibraries() {
    // SDLActivity loads these in array order, so SDL3 comes before midevex.
    return new String[]{
        "SDL3",
        "midevex"
    };
  }

  @Override
  public void finish() {
    // Once the SDL main has finished and this is the task root, remove the whole task.
    if (mSDLMainFinished && isTaskRoot()) {
      finishAndRemoveTask();
    } else {
      super.finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      // Runs before super.onCreate so the files exist before SDL setup begins; existing copies are
      // overwritten each launch, and a failure is only logged.
      copyAssets("builtin_mods", new File(getFilesDir(), "builtin_mods"));
    } catch (IOException e) {
      Log.e("Open Blood Money", "Could not install bundled mods", e);
    }
    super.onCreate(savedInstanceState);
    getWindow().setDecorFitsSystemWindows(false);
    // Posted so hiding happens after the decor view has processed its first message.
    getWindow().getDecorView().post(this::hideSystemBars);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Bars can reappear while focus is lost, so they are hidden again on return.
      hideSystemBars();
    }
  }

  private void hideSystemBars() {
    final WindowInsetsController controller = getWindow().getInsetsController();
    if (controller != null) {
      // A swipe shows the bars only briefly instead of leaving immersive mode.
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsets.Type.systemBars());
    }
  }

  public void performTouchHaptic(int level) {
    // Haptics need the UI thread, so callers on any thread are marshalled there.
    runOnUiThread(() -> {
      final View view = getWindow() != null ? getWindow().getDecorView() : null;
      if (view == null) {
        return;
      }
      // Level 0 or below gives CLOCK_TICK, 1 gives KEYBOARD_TAP, 2 or above gives VIRTUAL_KEY.
      final int feedback = level <= 0 ?
          HapticFeedbackConstants.CLOCK_TICK :
          level >= 2 ?
              HapticFeedbackConstants.VIRTUAL_KEY :
              HapticFeedbackConstants.KEYBOARD_TAP;
      view.performHapticFeedback(feedback);
    });
  }

  public int getExternalInputTypes() {
    // Bit 1 means an alphabetic keyboard and bit 2 a mouse or touchpad, so a device with both
    // yields 3; virtual devices are skipped.
    int types = 0;
    for (final int deviceId : InputDevice.getDeviceIds()) {
      final InputDevice device = InputDevice.getDevice(deviceId);
      if (device == null || device.isVirtual()) {
        continue;
      }
      if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
        types |= 1;
      }
      if (device.supportsSource(InputDevice.SOURCE_MOUSE) || device.supportsSource(InputDevice.SOURCE_TOUCHPAD)) {
        types |= 2;
      }
    }
    return types;
  }

  private void copyAssets(String assetPath, File outPath) throws IOException {
    final String[] assets = getAssets().list(assetPath);
    // A non-empty listing means a directory, copied recursively; otherwise the path is opened as
    // one file.
    if (assets != null && assets.length > 0) {
      if (!outPath.isDirectory() && !outPath.mkdirs()) {
        throw new IOException("Cannot create " + outPath);
      }
      for (String asset : assets) {
        copyAssets(assetPath + "/" + asset, new File(outPath, asset));
      }
      return;
    }
    try (InputStream input = getAssets().open(assetPath);
         FileOutputStream output = new FileOutputStream(outPath)) {
      final byte[] buffer = new byte[16384];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK && data != null) {
      Uri uri = data.getData();
      // The grant is only taken when the provider offered a persistable one, and only read access
      // is kept.
      if (uri != null && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
        try {
          getContentResolver().takePersistableUriPermission(
              uri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
          Log.w("Open Blood Money", "File provider did not grant persistent read access", e);
        }
      }
    }
    // Called last so SDL still receives every result.
    super.onActivityResult(requestCode, resultCode, data);
  }
}
