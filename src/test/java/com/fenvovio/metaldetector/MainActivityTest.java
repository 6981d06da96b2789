/*
 * Drives MainActivity under Robolectric with a fake magnetic-field sensor: each test feeds
 * readings through the shadow sensor manager and checks the strength label, needle animation, tick
 * sound, sound switch, listener lifetime or accuracy warning. The @Before launch() builds a fresh
 * activity per test and adds the sensor before setup() runs the lifecycle, and the small helpers
 * send readings and read back the views that launch() produced.
 */
package com.fenvovio.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One sensor object is shared by registration, events and hasListener checks, so all three
     * refer to the same sensor.
     */
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;

    /** Starts the screen the way a phone does, on a phone that has a magnetic-field sensor. */
    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        // Added before setup() runs create and resume, so the activity finds the sensor when it
        // registers.
        sensors.addSensor(sensor);
        activity = controller.setup().get();
    }

    /**
     * The reading lies wholly on the z axis, so its vector length equals strength; field(130) is a
     * field of length 130.
     */
    private void field(float strength) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {0, 0, strength}).build());
    }

    private TextView label() {
        return activity.findViewById(R.id.magnetudeLabel);
    }

    /**
     * RotateAnimation keeps its start and end angles in private fields, so they are read by
     * reflection from the arrow's current animation.
     */
    private float needle(String end) throws Exception {
        Field f = RotateAnimation.class.getDeclaredField(end);
        f.setAccessible(true);
        return f.getFloat(activity.findViewById(R.id.arrow).getAnimation());
    }

    private void tapSound() {
        activity.findViewById(R.id.button_sound).performClick();
    }

    private float overlayAlpha() {
        return activity.findViewById(R.id.imageSoundOff).getAlpha();
    }

    @Test
    public void startsFullScreenDetector() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        for (int id : new int[] {R.id.bgPanel, R.id.arrow, R.id.imageSoundOff}) {
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
        assertNotNull(((ImageButton) activity.findViewById(R.id.button_sound)).getDrawable());
        assertNotNull(label());
        assertNotNull(((AdView) activity.findViewById(R.id.banner)).getBackground());
    }

    @Test
    public void labelShowsStrengthEvery70msInItsColour() throws Exception {
        // A reading within 70 ms of launch leaves the label at "0"; after an 80 ms pause, 100.7
        // shows "100", so the text is truncated, not rounded.
        field(100);
        assertEquals("0", label().getText().toString());
        Thread.sleep(80);
        field(100.7f);
        assertEquals("100", label().getText().toString());
        assertEquals(Color.BLACK, label().getCurrentTextColor());
        // 130 arrives within 70 ms of the last update, so the text stays "100" while the colour
        // already turns yellow: colour follows every reading, text only the throttled ones.
        field(130);
        assertEquals("100", label().getText().toString());
        assertEquals(Color.YELLOW, label().getCurrentTextColor());
        Thread.sleep(80);
        field(151);
        assertEquals("151", label().getText().toString());
        assertEquals(Color.RED, label().getCurrentTextColor());
    }

    @Test
    public void needleFollowsTheThreeRangesAndStopsAt180() throws Exception {
        // Pairs of strength and expected angle: 30 gives 0, 40 gives 10 and 49 gives 19 (one
        // degree per unit), 50 jumps to 28, and 1000 or 5000 stop at 180.
        float[][] cases = {{30, 0}, {40, 10}, {49, 19}, {50, 28}, {1000, 180}, {5000, 180}};
        float last = 0;
        for (float[] c : cases) {
            field(c[0]);
            // Each animation must start where the previous one ended.
            assertEquals(last, needle("mFromDegrees"), 0.001f);
            assertEquals(c[1], needle("mToDegrees"), 0.001f);
            last = c[1];
        }
    }

    @Test
    public void ticksAtMostEvery400msAbove150OnlyWithSoundOn() throws Exception {
        List<MediaPlayer> ticks = new ArrayList<>();
        // Every created player reports a 40 ms clip, so idling the looper 50 ms lets it finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ticks.add(player));
        field(200);
        // A reading within 400 ms of launch makes no tick; after 420 ms, two back-to-back readings
        // of 200 create only one player.
        assertTrue(ticks.isEmpty());
        Thread.sleep(420);
        field(200);
        field(200);
        assertEquals(1, ticks.size());
        assertTrue(ticks.get(0).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A finished tick player must end in the END state, not linger.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ticks.get(0)).getState());
        tapSound();
        Thread.sleep(420);
        // With sound off, a reading of 200 after the 400 ms gap still creates no player.
        field(200);
        assertEquals(1, ticks.size());
    }

    @Test
    public void soundSwitchFlipsOverlayAndIsRemembered() {
        // Overlay alpha 0 means sound on and 0.5 means off; three taps leave it off.
        assertEquals(0f, overlayAlpha(), 0f);
        tapSound();
        assertEquals(0.5f, overlayAlpha(), 0f);
        tapSound();
        assertEquals(0f, overlayAlpha(), 0f);
        tapSound();
        // The choice is stored under "soundEnable" in the "soundEnable" preferences file.
        assertFalse(activity.getSharedPreferences("soundEnable", Context.MODE_PRIVATE)
                .getBoolean("soundEnable", true));
        controller.pause().stop().destroy();
        // A second launch() builds a new activity, which must restore the off state from
        // preferences.
        launch();
        assertEquals(0.5f, overlayAlpha(), 0f);
    }

    @Test
    public void listensOnlyWhileVisible() {
        // Listening starts with resume, stops on pause and resumes with the next resume.
        assertTrue(sensors.hasListener(activity, sensor));
        controller.pause();
        assertFalse(sensors.hasListener(activity, sensor));
        controller.resume();
        assertTrue(sensors.hasListener(activity, sensor));
    }

    @Test
    public void lowAccuracyWarnsOthersOnlyLog() {
        // Medium and high accuracy show no dialog; only low accuracy shows "WARNING!", which the
        // positive button dismisses once the main looper idles.
        activity.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        activity.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("WARNING!", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
