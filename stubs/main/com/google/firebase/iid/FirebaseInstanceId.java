// Stand-in for com.google.firebase.iid.FirebaseInstanceId (it needs Google Play services, which
// cannot run here): the token is a random UUID made on first use and kept in the app's shared
// preferences, so it stays the same for the life of the install. Nothing initialises this class,
// so it reaches the application through ActivityThread.currentApplication().
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            // The task is already complete here, while Firebase's own completes later, off the
            // calling thread.
            return Tasks.forResult(new InstanceIdResult(token));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
