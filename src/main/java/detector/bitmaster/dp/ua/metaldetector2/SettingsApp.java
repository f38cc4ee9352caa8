/*
 * Holds the two user toggles, vibration and sound, both on by default; ManageSettings stores it as
 * XML and MainActivity changes the flags from its checkboxes.
 */
package detector.bitmaster.dp.ua.metaldetector2;

public class SettingsApp {

    private boolean vibrate = true;
    private boolean sound = true;

    public SettingsApp() {
        super();
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean getSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

}
