/*
 * Turns each magnetic reading into feedback: a ring at a volume proportional to the reading when
 * sound is enabled, and a vibration of proportional length when vibration is enabled.
 * setAppSettings must run before the first reading arrives.
 */
package ua.dp.bitmaster.observers;

import detector.bitmaster.dp.ua.metaldetector2.CallEffect;
import detector.bitmaster.dp.ua.metaldetector2.DataSensorProvider;
import detector.bitmaster.dp.ua.metaldetector2.SettingsApp;

public class EffectsObserver implements DataSensorProvider.Observer {

    private SettingsApp settings;
    private float maxValue = 200;
    private float maxTime = 1000;

    public void setAppSettings(SettingsApp settings) {
        this.settings = settings;
    }

    private float calculateVolume(float value) {
        return value/maxValue;
    }

    private long calculateTime(float value) {
        // Example: value 100 gives 1000 * 100 / 200 = 500 ms.
        return (long)(maxTime * value/maxValue);
    }

    @Override
    public void onMagneticSensorChanged(float value) {

        if(settings.getSound()) {
            CallEffect.ring(calculateVolume(value));
        }
        if(settings.getVibrate()) {
            CallEffect.vibrate(calculateTime(value));
        }


    }
}
