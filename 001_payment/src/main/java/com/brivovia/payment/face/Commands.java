package com.brivovia.payment.face;

/**
 * The commands a game sends through the dispatcher's invoke.
 */
public enum Commands {
    InitSdk,
    Pay,
    ExitSdk,
    GetProductList,
    StartService,
    StopService,
    /**
     * SDKActivity.onCreate sends this with its Intent's "data" bundle and the activity itself.
     */
    ActivityCallback
}
