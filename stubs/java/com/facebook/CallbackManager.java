// Stand-in for the Facebook SDK's CallbackManager, which can't be had here.
package com.facebook;

import android.content.Intent;

/**
 * Takes the activity results of Facebook screens. The stand-in sign-in opens no screen and
 * answers its callback by itself, so no result is ever taken here.
 */
public interface CallbackManager {

    /**
     * @return whether the result belonged to a Facebook screen; always false here.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
