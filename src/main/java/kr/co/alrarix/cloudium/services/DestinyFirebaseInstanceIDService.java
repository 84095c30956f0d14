/*
 * Keeps the app's FCM registration token current: whenever the token is refreshed, it is fetched
 * and stored in Cloudium.regid.
 */
package kr.co.alrarix.cloudium.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.co.alrarix.cloudium.Cloudium;

public class DestinyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "CloudiumFCM";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Only the event is logged, not the token value.
        Log.d(TAG, "Refreshed token");
        Cloudium.regid = refreshedToken;
    }
}
