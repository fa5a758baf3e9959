// Stand-in for the ad service's SDK (the real one is not rebuilt here): only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only onAdClosed exists here; the SDK's listener has more callbacks.
     */
    public void onAdClosed() {
    }
}
