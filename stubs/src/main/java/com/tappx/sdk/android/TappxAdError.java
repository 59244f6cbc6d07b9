// Stand-in for the Tappx ad SDK (com.tappx.sdk.android): the reason an ad did not load.
package com.tappx.sdk.android;

public enum TappxAdError {
    /** The ad unit id is empty, so it names no ad. */
    DEVELOPER_ERROR
}
