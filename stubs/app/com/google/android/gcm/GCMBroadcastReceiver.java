/*
 * Stand-in for GCMBroadcastReceiver, the receiver of Google Cloud Messaging's client library, which
 * no package registry serves. Like the library's, it takes GCM's broadcasts (a message or a
 * registration's answer) and starts the app's own GCM service with each: the service within the
 * app's package whose intent-filter in the manifest takes the broadcast's action.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(null).setPackage(context.getPackageName());
		ResolveInfo resolved = context.getPackageManager().resolveService(service, 0);
		if (resolved != null) {
			context.startService(service.setClassName(context, resolved.serviceInfo.name));
		}
	}
}
