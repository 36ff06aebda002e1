// Stand-in for Crashlytics (com.crashlytics.android), the crash-report kit handed to Fabric.with;
// no report is collected or sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
