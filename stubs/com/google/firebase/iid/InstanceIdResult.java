/*
 * Stand-in for Firebase Cloud Messaging's InstanceIdResult: what FirebaseInstanceId.getInstanceId()
 * answers.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
