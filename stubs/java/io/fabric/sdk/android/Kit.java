// Stand-in for Fabric's (io.fabric.sdk.android) kit type, which is not served by any registry.
// Written from the project's callers: Crashlytics and Answers are kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
