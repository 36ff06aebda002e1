// Stand-in for Kit of the Fabric SDK (io.fabric.sdk.android): a service that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
