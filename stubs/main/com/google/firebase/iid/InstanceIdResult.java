// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID needs Google Play
// services, which cannot run here): holds the token FirebaseInstanceId generated.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult is an interface that also has getId().
 */
public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
