/*
 * Hosts the detector screen: it loads saved settings, prepares the alert effects, binds the
 * vibrate and sound checkboxes to the settings, and connects the dial, the graph and the effects
 * observer to the magnetic sensor. onCreate and onRestart call start, and onStop and onDestroy
 * call stop, so the three observers are registered only while the activity is visible, which also
 * turns the sensor on and off. Each checkbox click writes the changed SettingsApp back through
 * ManageSettings and hands it to the effects observer, so alerts follow the new choice.
 */
package detector.bitmaster.dp.ua.metaldetector2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import ua.dp.bitmaster.observers.EffectsObserver;
import ua.dp.bitmaster.view.DialView;
import ua.dp.bitmaster.view.GraphicsView;

public class MainActivity extends Activity {

    /**
     * Registered with the sensor provider like the two views, so it receives each field reading;
     * it is given the current settings at creation and after every checkbox change.
     */
    EffectsObserver effects;

    private DialView dialView;
    private GraphicsView graphicsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // ManageSettings must be initialised before the checkboxes read their saved state, and
        // CallEffect before any alert can play.
        ManageSettings.init(this);
        CallEffect.init(this);

        CheckBox vibrateCheckBox = findViewById(R.id.vibrate);
        vibrateCheckBox.setChecked(ManageSettings.getSettingsApp().getVibrate());

        CheckBox soundCheckBox = findViewById(R.id.sound);
        soundCheckBox.setChecked(ManageSettings.getSettingsApp().getSound());

        addListenerVibrate();
        addListenerSound();

        dialView = findViewById(R.id.dial);
        graphicsView = findViewById(R.id.graphics);
        effects = new EffectsObserver();
        effects.setAppSettings(ManageSettings.getSettingsApp());

        start();
    }

    public void addListenerVibrate() {

        CheckBox vibrateCheckBox = findViewById(R.id.vibrate);

        vibrateCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same SettingsApp instance is edited and then saved, so the stored XML and
                // the object held in memory stay the same.
                SettingsApp settings = ManageSettings.getSettingsApp();
                if (((CheckBox) v).isChecked()) {
                    settings.setVibrate(true);
                } else {
                    settings.setVibrate(false);
                }
                ManageSettings.setSettingsApp(settings);
                effects.setAppSettings(ManageSettings.getSettingsApp());
            }
        });

    }

    public void addListenerSound() {

        CheckBox soundCheckBox = findViewById(R.id.sound);

        soundCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsApp settings = ManageSettings.getSettingsApp();
                if (((CheckBox) v).isChecked()) {
                    settings.setSound(true);
                } else {
                    settings.setSound(false);
                }
                ManageSettings.setSettingsApp(settings);
                effects.setAppSettings(ManageSettings.getSettingsApp());
            }
        });

    }

    private void show(String string) {
        Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void start() {
        // When no magnetic sensor exists, nothing is registered and a short toast says the sensor
        // was not found.
        if (DataSensorProvider.init(getApplicationContext())) {
            DataSensorProvider.addObserver(dialView);
            DataSensorProvider.addObserver(graphicsView);
            DataSensorProvider.addObserver(effects);
        } else {
            show("Не найден датчик магнитного поля");
        }
    }

    /**
     * Removes the two views and effects, so the sensor stops; onRestart adds them again.
     */
    private void stop() {
        if (DataSensorProvider.isInited()) {
            DataSensorProvider.removeObserver(dialView);
            DataSensorProvider.removeObserver(graphicsView);
            DataSensorProvider.removeObserver(effects);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after onStop has already called stop. A second remove of the observers leaves the
        // list unchanged.
        stop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
