/*
 * Reacts to a refreshed Firebase instance ID token by registering the phone number with the push
 * proxy again, once for chat and once for voice. The number comes from MTelClient.getPhoneNumber.
 * Without it nothing is registered, and the event is only passed to FabricUtil.
 */
package ch.lordaro.mtel.selfcare.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.helpers.FabricUtil;
import ch.lordaro.mtel.selfcare.services.push.PushService;
import ch.lordaro.mtel.selfcare.util.FirebaseTokenRegister;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    public MyFirebaseInstanceIdService() {
    }

    @Override
    public void onTokenRefresh() {
        Context context = getApplicationContext();
        String msisdn = MTelClient.getPhoneNumber(context);
        // A null number skips both registrations, and the FabricUtil call is made only with a
        // non-null context.
        if (msisdn == null) {
            Log.d("DTag", "MainActivity: unable to register to PushProxy -> msisdn is NULL!!!");
            if (context != null) {
                FabricUtil.addFabricAnswerLog(context, "UNEXPECTED", "REGISTER_TFCM", "msisdn is NULL");
            }
        } else {
            // The running push client pings with the old token: it stops, and the registration starts it anew.
            context.stopService(new Intent(context, PushService.class));
            FirebaseTokenRegister.registerChat2PushProxy(msisdn);
            FirebaseTokenRegister.registerVoice2PushProxy(msisdn);
        }
    }
}
