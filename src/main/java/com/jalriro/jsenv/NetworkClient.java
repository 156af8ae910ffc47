package com.jalriro.jsenv;

import androidx.annotation.UiThread;

import com.jalriro.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*The network client wraps an OkHttp object so we can intercept every call by the application and handle
 silencing the request if the user preference has toggled Wifi only.
 This information is tracked by the network access manager.
*/
public class NetworkClient {

  private final OkHttpClient client;
  private final List<NetworkCallbacks> callbacks = new ArrayList<>();
  private final AtomicInteger numUploads = new AtomicInteger(0);
  private final AtomicInteger numDownloads = new AtomicInteger(0);
  /**
   * There is a single shared instance, and getClient hands it out only while network access is
   * enabled.
   */
  private static final NetworkClient networkClient =new NetworkClient();
  private NetworkClient() {
    client= new OkHttpClient.Builder()
      .readTimeout(30, TimeUnit.SECONDS)
      .connectTimeout(10, TimeUnit.SECONDS)
      .build();
  }

  /**
   * Return the shared NetworkClient if appropriate (as per the users wifi-only preference)
   * otherwise return null
   * @return {@link NetworkClient}
   */
  public static NetworkClient getClient() {
    // Callers must handle null when the user's preference currently blocks network access.
    if (EventLoop.getNetworkAccessManager().isEnabled()) {
      return networkClient;
    }
    else {
      return null;
    }
  }

  /**
   * Register a NetworkCallback - the application must take this action in order to receive updates on the use
   * of networking.
   * @param networkCallbacks The object that implements the NetworkCallback interface
   */
  @UiThread
  public static void registerInterceptorCallbacks(final NetworkCallbacks networkCallbacks) {
    // The list is not synchronized. It is read inside runOnUiThread tasks, so registering on the
    // UI thread keeps all reads and writes on one thread.
    networkClient.callbacks.add(networkCallbacks);
  }

  /**
   * Execute the given Request. This call is blocking!
   * Execute a call and update all observers of the current number of calls and the type
   * Returns a new NetworkResponse that keeps a reference to this NetworkClient so that the
   * Response can be handled via a blocking call to `readAsUtf8` or `writeToFile`
   * @param request The request to be made
   * @return Response from the server as a {@link NetworkResponse}
   * @throws IOException
   */
  public NetworkResponse newCall(Request request) throws IOException {
    // A request counts as an upload until execute returns, then as a download until its body is
    // consumed. A single call reports (1,0) here, (0,1) after execute, and (0,0) once readAsUtf8
    // or writeToFile finishes.
    final int uploads = numUploads.incrementAndGet();
    // The counts are captured into finals so observers see them as of this moment, not as of when
    // the UI task runs.
    final int downloads = numDownloads.get();
    final NetworkClient client = this;
    EventLoop.runOnUiThread(() -> {
      for (NetworkCallbacks networkCallbacks:client.callbacks) {
        networkCallbacks.onUpdate(uploads, downloads);
      }
    });
    NetworkResponse response;
    try {
      response = new NetworkResponse(this.client.newCall(request).execute(), this);
    } catch (IOException e) {
      final int upfailed = numUploads.decrementAndGet();
      final int downfailed = numDownloads.get();
      EventLoop.runOnUiThread(() -> {
        for (NetworkCallbacks networkCallbacks : client.callbacks) {
          networkCallbacks.onUpdate(upfailed, downfailed);
        }
      });
      throw e;
    }
    final int upagain = numUploads.decrementAndGet();
    final int downagain = numDownloads.incrementAndGet();
    EventLoop.runOnUiThread(() -> {
      for (NetworkCallbacks networkCallbacks :client.callbacks) {
        networkCallbacks.onUpdate(upagain, downagain);
      }
    });
    return response;
  }


  public interface NetworkCallbacks {
    void onUpdate(int numUploads, int numDownloads);
  }

  /**
   * The body can be consumed only once, either as a String or into a file. The result is cached,
   * so repeated calls of the same kind return it, while the other kind throws.
   */
  public class NetworkResponse {
    private String utf8 = null;
    private String filename = null;
    private final Response response;
    private final NetworkClient networkClient;
    private static final int BUF_SIZE = 8 * 1024;

    NetworkResponse(Response response, NetworkClient networkClient) {
      this.response = response;
      this.networkClient = networkClient;
    }

    /**
     * Read the body of the Response as a String. Repeated calls return the same String; an IOException
     * is thrown if the Response was already written to a file. The response is assumed to be UTF-8; for a
     * different encoding use the response to write to a file instead.
     * @return The Response body as a String
     * @throws IOException
     */
    public String readAsUtf8() throws IOException {
      if (utf8 != null) {
        return utf8;
      }
      if (filename != null) {
        throw new IOException("Response has already been exhausted");
      }
      else {
        // readByteString holds the whole body in memory. Large bodies should go through
        // writeToFile instead.
        IOException readFailure = null;
        try {
          utf8 = response.body().source().readByteString().utf8();
        } catch (IOException e) {
          readFailure = e;
        }
        final int uploads = networkClient.numUploads.get();
        // This decrement balances the download increment in newCall. It happens only on the first
        // read, whether it succeeds or fails.
        final int downloads = networkClient.numDownloads.decrementAndGet();
        EventLoop.runOnUiThread(() -> {
          for (NetworkCallbacks networkCallbacks : networkClient.callbacks) {
            networkCallbacks.onUpdate(uploads, downloads);
          }
        });
        response.close();
        if (readFailure != null) {
          throw readFailure;
        }
        return utf8;
      }
    }

    /**
     * Write the Response into a file. Repeated calls return the same path; an IOException
     * is thrown if the Response was already read as a String.
     * The returned value is the result of {@link File#getAbsolutePath()}
     *
     * @param file The file to write the contents of the Response in to
     * @return The absolute path of the newly created file
     * @throws IOException
     */
    public String writeToFile(File file) throws IOException {
      if(filename != null) {
        return filename;
      }
      if (utf8 != null) {
        throw new IOException("Response has already been exhausted");
      }
      else {
        // The body is copied in BUF_SIZE (8 KiB) chunks, so it is never held fully in memory.
        InputStream is = response.body().source().inputStream();
        try {
          FileOutputStream fileOutputStream = new FileOutputStream(file);
          try {
            IO.copy(is, fileOutputStream, BUF_SIZE);
          } finally {
            fileOutputStream.close();
          }
        } finally {
          final int uploads = networkClient.numUploads.get();
          final int downloads = networkClient.numDownloads.decrementAndGet();
          EventLoop.runOnUiThread(() -> {
            for (NetworkCallbacks networkCallbacks : networkClient.callbacks) {
              networkCallbacks.onUpdate(uploads, downloads);
            }
          });
          is.close();
          response.close();
        }
        // filename is set only after the copy and the closes succeed, so if one of them throws,
        // filename is still null.
        filename = file.getAbsolutePath();
        return filename;
      }
    }

    public boolean isSuccessful() {
      return response.isSuccessful();
    }

    public int code() {
      return response.code();
    }

    public String message() {
      return response.message();
    }
  }
}
