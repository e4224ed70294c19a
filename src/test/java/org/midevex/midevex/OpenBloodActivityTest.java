/*
 * Robolectric tests drive OpenBloodActivity through launch and its public hooks. Each test then
 * checks what is left behind: files in builtin_mods, log lines under the SDL tag, window inset
 * state, task removal on finish, haptic feedback, input device types and persisted URI grants.
 * Most tests start from launch(). SDLActivity.mSDLMainFinished is static and shared across tests,
 * so the quit test clears it again before it ends.
 */
package org.midevex.midevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenBloodActivityTest {
  /**
   * Mask of every system bar type; barsShown counts the bars as shown when any bit of it is still
   * requested visible.
   */
  private static final int BARS = WindowInsets.Type.systemBars();

  private static OpenBloodActivity launch() {
    // setup() runs create, start, resume and visible in order, so the window and its insets
    // controller exist when this returns.
    return Robolectric.buildActivity(OpenBloodActivity.class).setup().get();
  }

  private static File mods() {
    // The directory the activity fills on launch; one test seeds it with a stale file and another
    // blocks it.
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "builtin_mods");
  }

  private static boolean barsShown(Activity activity) {
    return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & BARS) != 0;
  }

  @Test
  public void launchCopiesModsAndHidesBars() throws Exception {
    // The stale map.txt written here must be overwritten, which shows the copy replaces existing
    // files rather than skipping them.
    mods().mkdirs();
    Files.writeString(new File(mods(), "map.txt").toPath(), "stale");
    final OpenBloodActivity activity = launch();
    assertEquals("new map\n", Files.readString(new File(mods(), "map.txt").toPath()));
    assertEquals("new mod\n", Files.readString(new File(mods(), "mod.txt").toPath()));
    // The stand-in logs each library asked for, as none loads here.
    assertEquals(List.of("Cannot load library SDL3", "Cannot load library midevex"),
        ShadowLog.getLogsForTag("SDL").stream().map(log -> log.msg).toList());
    // False means content is laid out behind the system bars.
    assertFalse(activity.getWindow().decorFitsSystemWindows());
    assertFalse(barsShown(activity));
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        activity.getWindow().getInsetsController().getSystemBarsBehavior());
    assertEquals(activity.getComponentName(),
        activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent());
    assertEquals(R.style.MideVexTheme, activity.getThemeResId());
    assertEquals(R.mipmap.midevex, activity.getApplicationInfo().icon);
  }

  @Test
  public void launchStartsWhenModsCannotBeCopied() throws Exception {
    // A plain file at the directory's path stops the folder from being used; launch must still
    // leave the activity running.
    mods().createNewFile();
    assertFalse(launch().isFinishing());
  }

  @Test
  public void focusHidesBarsAgain() {
    final OpenBloodActivity activity = launch();
    // Showing the bars by hand mimics the system revealing them. Losing focus leaves them visible,
    // and only regaining focus hides them.
    activity.getWindow().getInsetsController().show(BARS);
    activity.onWindowFocusChanged(false);
    assertTrue(barsShown(activity));
    activity.onWindowFocusChanged(true);
    assertFalse(barsShown(activity));
  }

  // Robolectric records finish() and finishAndRemoveTask() alike.
  public static class QuitActivity extends OpenBloodActivity {
    /**
     * Set by the override instead of really finishing, so the test can tell whether
     * finishAndRemoveTask was chosen.
     */
    boolean removed;

    @Override
    public void finishAndRemoveTask() {
      removed = true;
    }
  }

  @Test
  public void quitRemovesTaskOnlyWhenMainFinishedAtRoot() {
    final QuitActivity activity = Robolectric.buildActivity(QuitActivity.class).setup().get();
    // This call runs before the main is marked finished, and the next one runs while the activity
    // is not task root. The assertFalse covers both calls.
    activity.finish();
    SDLActivity.mSDLMainFinished = true;
    shadowOf(activity).setIsTaskRoot(false);
    activity.finish();
    assertFalse(activity.removed);
    shadowOf(activity).setIsTaskRoot(true);
    activity.finish();
    // Cleared before asserting, so the static flag does not carry into later tests.
    SDLActivity.mSDLMainFinished = false;
    assertTrue(activity.removed);
  }

  @Test
  public void touchHapticPicksFeedbackByLevel() {
    final OpenBloodActivity activity = launch();
    // Indexed by level: 0 gives CLOCK_TICK, 1 KEYBOARD_TAP, 2 VIRTUAL_KEY.
    final int[] feedback = {HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.KEYBOARD_TAP,
        HapticFeedbackConstants.VIRTUAL_KEY};
    for (int level = 0; level < 3; level++) {
      activity.performTouchHaptic(level);
      assertEquals(feedback[level], shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }
  }

  @Test
  public void externalInputTypesSkipVirtualAndOtherDevices() {
    final OpenBloodActivity activity = launch();
    final ShadowInputManager input = shadowOf(activity.getSystemService(InputManager.class));
    // id, keyboard type, sources, types expected once added
    final int[][] devices = {
        {-1, InputDevice.KEYBOARD_TYPE_ALPHABETIC, InputDevice.SOURCE_MOUSE, 0},
        {2, InputDevice.KEYBOARD_TYPE_NONE, InputDevice.SOURCE_TOUCHPAD, 2},
        {3, InputDevice.KEYBOARD_TYPE_ALPHABETIC, InputDevice.SOURCE_MOUSE, 3}};
    // Devices accumulate, and their bits combine. Id -1 is skipped, giving 0. The touchpad adds 2.
    // The alphabetic keyboard with a mouse adds 1, giving 3.
    for (final int[] d : devices) {
      input.addInputDevice(new InputDevice.Builder().setId(d[0]).setKeyboardType(d[1]).setSources(d[2]).build());
      assertEquals(d[3], activity.getExternalInputTypes());
    }
    // Without the touchpad, the keyboard's mouse still gives 2.
    input.removeInputDevice(2);
    // A sum would give 5 here, so the expected 3 shows that a second pointer source adds nothing.
    assertEquals(3, activity.getExternalInputTypes());
  }

  @Test
  public void pickedFileKeepsReadAccessOnlyWhenPersistable() {
    final OpenBloodActivity activity = launch();
    final Intent picked = new Intent().setData(Uri.parse("content://docs/a"));
    // An OK result without the persistable flag grants nothing. A cancelled result with the flag
    // grants nothing either, so only the third call persists the URI.
    activity.onActivityResult(1, Activity.RESULT_OK, picked);
    picked.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    activity.onActivityResult(1, Activity.RESULT_CANCELED, picked);
    assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    activity.onActivityResult(1, Activity.RESULT_OK, picked);
    assertEquals(picked.getData(), activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
  }
}
