// Stand-in for the Tappx ad SDK (com.tappx.sdk.android), an ad service that cannot be had here.
// An ad request: only the SDK type that the plugin names is kept.
package com.tappx.sdk.android;

public class AdRequest {

    private String sdkType;

    public AdRequest sdkType(String sdkType) {
        this.sdkType = sdkType;
        return this;
    }

    @Override
    public String toString() {
        return "AdRequest(sdkType=" + sdkType + ")";
    }
}
