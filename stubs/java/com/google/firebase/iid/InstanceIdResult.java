// Stand-in for Firebase's InstanceIdResult, which can't be had here.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
