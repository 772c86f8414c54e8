/*
 * Holds the push SDK's process-wide state in one instance, created on first use. launch must run
 * first: it keeps the application context and the receiver class and loads settings from an asset
 * file, and the getters then hand these out. Before launch, getApplicationContext and
 * getIntentReceiver return null, and the name and version lookups throw a NullPointerException.
 */
package re.notifica;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import re.notifica.push.gcm.BaseIntentReceiver;

/**
 * The SDK's shared state: the application that launched it, the receiver of its intents and its
 * settings, read from the assets.
 */
public class Notificare {

	private static final String TAG = "Notificare";
	private static final String SDK_VERSION = "1.0";
	private static final String PROPERTIES_FILE = "notificareconfig.properties";

	private static Notificare instance = null;

	private Context applicationContext;
	private Class<? extends BaseIntentReceiver> intentReceiver;
	private final Properties properties = new Properties();
	private boolean autoCancel = true;
	private int notificationSequence = 0;

	public static synchronized Notificare shared() {
		if (instance == null) {
			instance = new Notificare();
		}
		return instance;
	}

	public void launch(Context context, Class<? extends BaseIntentReceiver> intentReceiver) {
		// It keeps the application context, not the caller's, so a launching activity or service
		// is not held for the life of the process.
		this.applicationContext = context.getApplicationContext();
		this.intentReceiver = intentReceiver;
		try {
			InputStream in = applicationContext.getAssets().open(PROPERTIES_FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable file is only logged, and launch still completes.
			Log.e(TAG, "Could not read " + PROPERTIES_FILE, e);
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public Class<? extends BaseIntentReceiver> getIntentReceiver() {
		return intentReceiver;
	}

	public boolean getAutoCancel() {
		return autoCancel;
	}

	/**
	 * A new number at each call, so that each notification's pending intents stay apart.
	 */
	public synchronized int getNotificationSequence() {
		// It increments before returning, so the first call gives 1 and the next gives 2. Because
		// the method is synchronized, two threads never get the same number.
		return ++notificationSequence;
	}

	public String getApplicationName() {
		return applicationContext.getPackageManager().getApplicationLabel(applicationContext.getApplicationInfo()).toString();
	}

	public String getAppVersionName() {
		try {
			return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name gives null instead of an exception.
			return null;
		}
	}

	public String getSDKVersionName() {
		return SDK_VERSION;
	}
}
