// Stand-in for the Facebook SDK 4.x interface com.facebook.CallbackManager (a sign-in service that
// can't be reached here). It is a stand-in: the stand-in login and share call their callbacks
// directly, since no Facebook activity is started, so no activity result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // This is always false here, while the SDK's manager returns true for request
                    // codes of callbacks registered with it.
                    return false;
                }
            };
        }
    }
}
