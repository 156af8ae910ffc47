// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency), which is not
// served by any registry. It has android.os.AsyncTask's shape, so it hands the work on to it.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
