/*
 * Robolectric tests that start MainActivity against shadowed sensor, vibrator and media services
 * and push magnetometer readings through it. Each test builds the activity with start(), feeds
 * readings with read(), then checks the dial angle, the graph's stored readings, the sound
 * player's state, the vibration length and the saved settings. Static flags and the observer list
 * are reset before every test so each activity start initialises again. Rendering is checked by
 * drawing views into bitmaps and sampling pixels, and private state is read by reflection.
 */
package detector.bitmaster.dp.ua.metaldetector2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import ua.dp.bitmaster.view.DialView;
import ua.dp.bitmaster.view.GraphicsView;

/**
 * Native graphics mode makes Canvas drawing write real pixels, so getPixel can check what the
 * views painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Shadows of every MediaPlayer created during the test, in creation order, so index 0 is the
     * first player and index 1 the one made after it was released.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private SensorManager sensorManager;
    private ShadowVibrator vibrator;

    @Before
    public void cleanStaticState() throws Exception {
        // Static flags persist across tests in the same JVM; clearing them makes each activity
        // start run its initialisation again instead of keeping a previous test's state.
        setStatic(DataSensorProvider.class, "inited", false);
        ((List<?>) field(DataSensorProvider.class, "observers").get(null)).clear();
        setStatic(CallEffect.class, "initedVibrate", false);
        setStatic(CallEffect.class, "initedSound", false);
        setStatic(CallEffect.class, "initContext", false);
        setStatic(ManageSettings.class, "inited", false);
        Context app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Registers the raw sound resource as a data source, so the shadow player has media info
        // for it when the app plays that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sound),
                new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void startShowsCheckedBoxesDialAndGraph() {
        Activity activity = start().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.vibrate)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.sound)).isChecked());
        assertTrue(activity.findViewById(R.id.dial) instanceof DialView);
        assertTrue(activity.findViewById(R.id.graphics) instanceof GraphicsView);
    }

    @Test
    public void withoutMagnetometerToastsAndRegistersNothing() {
        // Built without start(), so no magnetic sensor is added and the activity finds none.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Не найден датчик магнитного поля", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void readingTurnsNeedleThatDialDraws() {
        DialView dial = start().get().findViewById(R.id.dial);
        // The field magnitude here is sqrt(30² + 40²) = 50, which the test expects to turn the
        // needle to -49 degrees.
        read(30, 40, 0);
        assertEquals(-49f, dial.getCurrentDegree(), 0.001f);
        Bitmap bitmap = draw(dial);
        float c = dial.getWidth() / 2f;
        double radians = Math.toRadians(-49);
        // The centre pixel is taken as (c, c), and the needle is sampled halfway along the radius
        // at -49 degrees from straight up, using sin for x and minus cos for y because screen y
        // grows downward.
        assertEquals(0xFF263238, bitmap.getPixel((int) c, (int) c));
        assertEquals(0xFFD32F2F, bitmap.getPixel((int) (c + Math.sin(radians) * c / 2), (int) (c - Math.cos(radians) * c / 2)));
        assertEquals(0xFFE0E0E0, bitmap.getPixel((int) c, (int) (c * 1.6f)));
    }

    @Test
    public void graphKeepsLastThirtyReadingsAtTheirHeight() throws Exception {
        GraphicsView graph = start().get().findViewById(R.id.graphics);
        // The first reading of 200 should be pushed out by the thirty readings of 50 that follow,
        // leaving exactly thirty entries all starting at 50.
        read(0, 0, 200);
        for (int i = 0; i < 30; i++) {
            read(0, 0, 50);
        }
        LinkedList<?> readings = (LinkedList<?>) field(GraphicsView.class, "listPointF").get(graph);
        assertEquals(30, readings.size());
        assertEquals(50f, readings.getFirst());
        Bitmap bitmap = draw(graph);
        RectF plot = (RectF) field(GraphicsView.class, "rectFAxisXY").get(graph);
        int color = graph.getResources().getColor(R.color.graphics_line_color);
        // Readings of 50 are expected to lie a quarter of the plot's height above its bottom, both
        // just inside the left edge and at the centre.
        assertEquals(color, bitmap.getPixel((int) plot.left + 1, (int) (plot.bottom - plot.height() / 4)));
        assertEquals(color, bitmap.getPixel((int) plot.centerX(), (int) (plot.bottom - plot.height() / 4)));
    }

    @Test
    public void soundPlaysAtStrengthVolumeAndPlayerIsRemadeAfterCompletion() {
        start();
        read(30, 40, 0);
        // With magnitude 50 the expected volume is 0.25.
        assertEquals(0.25f, players.get(0).getLeftVolume(), 0.001f);
        assertEquals(State.STARTED, players.get(0).getState());
        // Two seconds of main-looper time let the sound finish, after which the player is expected
        // to be released, so the next reading must create a second player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(State.END, players.get(0).getState());
        read(30, 40, 0);
        assertEquals(State.STARTED, players.get(1).getState());
    }

    @Test
    public void vibratesForStrengthShareOfASecond() {
        start();
        read(30, 40, 0);
        // Magnitude 50 is expected to give 250 ms, a quarter of a second.
        assertEquals(250, vibrator.getMilliseconds());
    }

    @Test
    public void clickSavesSettingsThatNextReadingAndNextStartObey() throws Exception {
        Activity activity = start().get();
        activity.findViewById(R.id.vibrate).performClick();
        activity.findViewById(R.id.sound).performClick();
        String xml = activity.getPreferences(Activity.MODE_PRIVATE).getString("settings", "");
        // The XML string is the failure message, so a failing run shows what was saved.
        assertTrue(xml, xml.contains("<vibrate>false</vibrate>") && xml.contains("<sound>false</sound>"));
        read(30, 40, 0);
        assertFalse(vibrator.isVibrating());
        // Sound is off, so the player stays prepared but is never started.
        assertEquals(State.PREPARED, players.get(0).getState());

        // Resetting the flag makes the second start load settings again, which must come from the
        // saved preferences.
        setStatic(ManageSettings.class, "inited", false);
        Activity next = start().get();
        assertFalse(((CheckBox) next.findViewById(R.id.vibrate)).isChecked());
        assertFalse(((CheckBox) next.findViewById(R.id.sound)).isChecked());
    }

    @Test
    public void stopDetachesEverythingAndRestartAttachesItOnce() throws Exception {
        ActivityController<MainActivity> controller = start();
        DialView dial = controller.get().findViewById(R.id.dial);
        controller.stop();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        // With no listener registered this reading reaches nobody, so no vibration may start.
        read(30, 40, 0);
        assertFalse(vibrator.isVibrating());
        controller.restart();
        // Exactly three observers after restart shows that restarting attaches them once rather
        // than adding a second set.
        assertEquals(3, ((List<?>) field(DataSensorProvider.class, "observers").get(null)).size());
        read(0, 0, 100);
        // Magnitude 100 should give 1 degree, fifty degrees beyond the -49 that magnitude 50
        // gives.
        assertEquals(1f, dial.getCurrentDegree(), 0.001f);
    }

    @Test
    public void stopAllCancelsVibrationAndReleasesPlayerUntilNextRing() {
        start();
        read(30, 40, 0);
        CallEffect.stopAll();
        assertTrue(vibrator.isCancelled());
        assertEquals(State.END, players.get(0).getState());
        read(30, 40, 0);
        assertEquals(State.STARTED, players.get(1).getState());
    }

    @Test
    public void dialUsesTheOptionsItIsGiven() {
        Activity activity = start().get();
        DialView dial = activity.findViewById(R.id.dial);
        DialView.Options options = dial.getOptions();
        options.minDegree = 0;
        dial.setOptions(options);
        read(30, 40, 0);
        // With minDegree 0 the same magnitude 50 should give 50 degrees instead of -49.
        assertEquals(50f, dial.getCurrentDegree(), 0.001f);
        shadowOf(Looper.getMainLooper()).idle();
        // Draws the whole window with the changed options; the test passes as long as drawing does
        // not throw.
        draw(activity.getWindow().getDecorView());
    }

    @Test
    public void clearGraphicsEmptiesTheReadings() throws Exception {
        GraphicsView graph = start().get().findViewById(R.id.graphics);
        read(0, 0, 50);
        read(0, 0, 60);
        graph.clearGraphics();
        LinkedList<?> readings = (LinkedList<?>) field(GraphicsView.class, "listPointF").get(graph);
        assertTrue(readings.isEmpty());
        read(0, 0, 70);
        // The list fetched after clearing still receives the new reading, so clearGraphics must
        // empty the list in place; List.equals compares it to the LinkedList by elements.
        assertEquals(List.of(70f), readings);
    }

    private ActivityController<MainActivity> start() {
        // The magnetic sensor must exist before setup, otherwise the activity reports it missing
        // and registers nothing.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void read(float x, float y, float z) {
        // Delivers the reading to every listener currently registered with the sensor manager; the
        // sensor object is new but has the magnetic field type.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { x, y, z }).build());
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible lets private fields be read and written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The null receiver means this works only for static fields.
        field(type, name).set(null, value);
    }
}
