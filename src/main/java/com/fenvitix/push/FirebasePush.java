/*
 * Implements the push interface on Firebase Cloud Messaging, answering every call on plugin
 * channel 401 with the caller's method id and sequence id from params. Token, topic and
 * token-deletion calls are asynchronous: each registers a completion listener that builds the
 * result and sends it later, so the public methods return before the reply. setTag and deleteTag
 * first pass through isGooglePlayServiceAvailable, which sends its own failure reply, while
 * registerPush and unregisterPush go straight to Firebase. Local notifications are not carried out
 * and are answered at once.
 */
package com.fenvitix.push;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.push.INTLLocalNotification;
import com.fenvitix.core.push.PushInterface;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class FirebasePush implements PushInterface {

	private static final String INTL_LABEL = "INTL";

	/**
	 * Construction starts a token fetch whose result reaches PushTokenManager asynchronously, then
	 * reports the plugin name and version pair to the tools layer.
	 */
	public FirebasePush(){
		INTLLog.i("constructor");
		initFirebase();
		IT.reportPlugin("INTLFirebase", "1.19.04.233", "Firebase", "20.0.0", "");
	}

    /**
     * Only a successful fetch is acted on; a failed task is dropped without a log or retry, so a
     * token then reaches PushTokenManager only through another path such as onNewToken in the
     * messaging service.
     */
    private void initFirebase(){
        INTLLog.i("init");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    INTLLog.i("FirebaseInstanceId token = " + task.getResult());
                    PushTokenManager.getInstance().refreshToken(task.getResult());

                }
            }
        });
    }

	@Override
	public void addLocalNotification(INTLBaseParams params, INTLLocalNotification localNotification) {
		INTLLog.i("[" + params.seq_id_ + "] entry, localNotification : " + localNotification);
		// The notification is only logged; the reply carries 7 and -1 with the caller's method id,
		// and clearLocalNotifications replies the same way.
		INTLResult result = new INTLResult(7, -1, "");
		result.method_id_ = params.method_id_;
		IT.onPluginRetCallback(401, result, params.seq_id_);
	}

	@Override
	public void clearLocalNotifications(INTLBaseParams params) {
		INTLLog.i("[" + params.seq_id_ + "] entry");
		INTLResult result = new INTLResult(7, -1, "");
		result.method_id_ = params.method_id_;
		IT.onPluginRetCallback(401, result, params.seq_id_);
	}

	/**
	 * On a false result this has already answered the caller with 9999: a services status other
	 * than SUCCESS is sent as third_code_. Callers must return on false without replying again.
	 */
	public boolean isGooglePlayServiceAvailable(INTLBaseParams params) {
		Activity activity = INTLSDK.getActivity();

		// Without an activity there is no context to check with, so the reply is 9999 with no
		// third-party code.
		if (activity == null) {
			INTLLog.e("[" + params.seq_id_ + "] INTLSDK.getActivity() is null");
			IT.onPluginRetCallback(401, new INTLResult(params.method_id_, 9999), params.seq_id_);
			return false;
		}

		int gmsStatus = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (gmsStatus != ConnectionResult.SUCCESS) {
			INTLLog.e("[" + params.seq_id_ + "] GoogleApiAvailability error:" + gmsStatus);
			INTLResult result = new INTLResult(params.method_id_, 9999);
			result.third_code_ = gmsStatus;
			result.third_msg_ = "google api not available";
			IT.onPluginRetCallback(401, result, params.seq_id_);
			return false;
		}

		return true;
	}

	@Override
	public void registerPush(INTLBaseParams params, String account) {

		INTLLog.i("[" + params.seq_id_ + "] entry, account : " + account);
		try {
			INTLLog.i("[" + params.seq_id_ + "] getInstanceId start");
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					INTLResult result;
					if (task.isSuccessful()) {
						INTLLog.i("[" + params.seq_id_ + "] getInstanceId success, token = " + task.getResult());
						result = new INTLResult(0, 0, "");
						result.method_id_ = params.method_id_;
						// Built by string joining, so token abc gives {"pushToken":"abc"}; the
						// token text goes in as is.
						result.extra_json_ = "{\"pushToken\":\"" + task.getResult() + "\"}";
						INTLLog.i("[" + params.seq_id_+ "] push token = " + task.getResult());
					} else {
						INTLLog.w("[" + params.seq_id_ + "] getInstanceId failed, message = " + task.getException().getMessage());
						// Failure puts 9999 in both code slots and the exception message as text.
						result = new INTLResult(9999,
								9999, task.getException().getMessage());
						result.method_id_ = params.method_id_;
					}

					IT.onPluginRetCallback(401, result, params.seq_id_);
				}
			});
		} catch (Exception e) {
			// Catches only what getToken or adding the listener throws synchronously; those are
			// reported as -1, -1 with the message, and exceptions inside onComplete are not
			// covered here.
			INTLLog.w("[" + params.seq_id_ + "] Exception " + e.getMessage());
			INTLResult result = new INTLResult(-1, -1, e.getMessage());
			result.method_id_ = params.method_id_;
			IT.onPluginRetCallback(401, result, params.seq_id_);
		}
	}

	@Override
	public void unregisterPush(INTLBaseParams params) {
		INTLLog.i("[" + params.seq_id_ + "] entry");
		// Deleting the token replies with 0, 0 or 9999, 9999; method_id_ is set after the branch
		// so both outcomes carry it.
		FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				INTLResult result;
				if (task.isSuccessful()) {
					INTLLog.i("[" + params.seq_id_ + "] unregister push success");
					result = new INTLResult(0, 0, "unregister push success");
				} else {
					INTLLog.i("[" + params.seq_id_ + "] unregister push failed");
					result = new INTLResult(9999, 9999, "unregister push failed");
				}

				result.method_id_ = params.method_id_;
				IT.onPluginRetCallback(401, result, params.seq_id_);
			}
		});
	}

	@Override
	public void setTag(INTLBaseParams params, String tag) {
		INTLLog.i(" [ " + params.seq_id_+ " ] entry, tag : " + tag);

		// On false the check has already replied, so returning here keeps the caller to a single
		// reply.
		if (!isGooglePlayServiceAvailable(params)) {
			return;
		}

		FirebaseMessaging.getInstance().subscribeToTopic(tag).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					INTLLog.i("[" + params.seq_id_ + "] subscribeToTopic success ");
					IT.onPluginRetCallback(401, new INTLResult(params.method_id_, 0), params.seq_id_);
				} else {
					Exception e = task.getException();
					INTLLog.w("[" + params.seq_id_ + "] subscribeToTopic failed " + (e == null ? "" : e.getMessage()));

					// third_msg_ is filled only when the task holds an exception, so a failure
					// without one reaches the caller as a bare 9999.
					INTLResult result = new INTLResult(params.method_id_, 9999);
					if (e != null) {
						result.third_msg_ = e.getMessage();
					}
					IT.onPluginRetCallback(401, result, params.seq_id_);
				}
			}
		});
	}

	@Override
	public void deleteTag(INTLBaseParams params, String tag) {
		INTLLog.i(" [ " + params.seq_id_+ " ] entry, tag : " + tag);

		// Same single-reply rule as setTag: the availability check has answered on failure.
		if (!isGooglePlayServiceAvailable(params)) {
			return;
		}

		FirebaseMessaging.getInstance().unsubscribeFromTopic(tag).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					INTLLog.i(" [ " + params.seq_id_ + " ] unsubscribeFromTopic success");
					IT.onPluginRetCallback(401, new INTLResult(params.method_id_, 0), params.seq_id_);
				} else {
					Exception e = task.getException();
					INTLLog.i(" [ " + params.seq_id_ + " ] unsubscribeFromTopic failed " + (e == null ? "" : e.getMessage()));

					// Mirrors the failure reply in setTag: 9999, with the exception message only
					// when one exists.
					INTLResult result = new INTLResult(params.method_id_, 9999);
					if (e != null) {
						result.third_msg_ = e.getMessage();
					}

					IT.onPluginRetCallback(401, result, params.seq_id_);
				}
			}
		});
	}
}
