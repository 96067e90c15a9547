// Stand-in for Fabric's Kit, the base of the kits handed to Fabric.with; Fabric can't be had here.
package io.fabric.sdk.android;

/**
 * A service that Fabric starts. The stand-in kits do nothing when started.
 */
public abstract class Kit {

    /**
     * Called once by {@link Fabric#with}. The default does nothing.
     */
    protected void onStart(android.content.Context context) {
    }
}
