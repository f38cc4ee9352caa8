/*
 * Keeps the app's single SettingsApp in memory and saves it as XStream XML under one key in the
 * activity's private preferences. init runs once: it builds the converter and the preference
 * wrapper, then reads the stored XML and deserialises it, using the XML of a fresh SettingsApp
 * when nothing is stored. setSettingsApp replaces the held object and writes it back at once, so
 * it must not be called before init.
 */
package detector.bitmaster.dp.ua.metaldetector2;

import android.app.Activity;
import android.content.SharedPreferences;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class ManageSettings {
	private static class ManipulatePreferences implements Cloneable {
		private final String SETTINGS_KEY = "settings";
		private SharedPreferences sharedPreferences;

		ManipulatePreferences(Activity activity) {
			sharedPreferences = activity.getPreferences(Activity.MODE_PRIVATE);
		}

		public String getPreferences() {
			// With nothing stored yet, the default is a new SettingsApp serialised, so a first run
			// yields vibrate and sound both on.
			return sharedPreferences.getString(SETTINGS_KEY, getConvertXmlObject().toXml(new SettingsApp()));
		}

		public void setPreferences(SettingsApp settings) {
			SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
			sharedEditor.putString(SETTINGS_KEY, getConvertXmlObject().toXml(settings));
			// commit writes synchronously and blocks until the preferences are saved.
			sharedEditor.commit();
		}

		@SuppressWarnings("unused")
		private SharedPreferences getSharedPreferences() {
			return sharedPreferences;
		}
	}

	// settings are stored in preferences as XStream XML
	private static class ConvertXmlObject implements Cloneable {
		private XStream xStream = new XStream(new DomDriver());

		ConvertXmlObject() {
			// Limits XStream deserialisation to SettingsApp, so stored XML that names any other
			// type is rejected.
			xStream.allowTypes(new Class[] { SettingsApp.class });
		}

		private XStream getXStream() {
			return xStream;
		}

		public String toXml(Object object) {
			return xStream.toXML(object);
		}

		public Object fromXml(String xml) {
			return getXStream().fromXML(xml);
		}

		public ConvertXmlObject copy() {
			ConvertXmlObject cloned = null;
			try {
				// Object.clone is shallow, so the copy shares the same XStream instance; a failed
				// clone only prints the trace and returns null.
				cloned = (ConvertXmlObject) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return cloned;
		}
	}

	private static ManipulatePreferences manipulatePreferences;
	private static ConvertXmlObject convertXmlObject;
	private static SettingsApp settingsApp;
	private static boolean inited = false;

	public static void init(Activity activity) {
		if (false == inited) {
			inited = true;
			setConvertXmlObject(new ConvertXmlObject());
			setManipulatePreferences(new ManipulatePreferences(activity));
			setSettingsApp((SettingsApp) getConvertXmlObject().fromXml(getManipulatePreferences().getPreferences()));
		}
	}

	public static void setSettingsApp(SettingsApp settings) {
		settingsApp = settings;
		getManipulatePreferences().setPreferences(settings);
	}

	public static SettingsApp getSettingsApp() {
		return settingsApp;
	}

	private static ManipulatePreferences getManipulatePreferences() {
		return manipulatePreferences;
	}

	private static void setManipulatePreferences(ManipulatePreferences manipulatePreferences) {
		ManageSettings.manipulatePreferences = manipulatePreferences;
	}

	private static ConvertXmlObject getConvertXmlObject() {
		return convertXmlObject;
	}

	private static void setConvertXmlObject(ConvertXmlObject xmlObject) {
		ManageSettings.convertXmlObject = xmlObject;
	}

}
