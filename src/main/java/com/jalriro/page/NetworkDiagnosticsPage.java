/*
 * Writes 1280 chunks of 8192 random bytes, 10,485,760 bytes in all, to a new temp file and returns
 * that file's URI as a string. It returns null if the file can't be created or written.
 */
package com.jalriro.page;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class NetworkDiagnosticsPage extends CheckingPage {
    public static String createFile() {
        File file;
        try {
            file = File.createTempFile("temp-", ".txt");
        } catch (IOException e) {
            Log.e("AboutPage", "could not create temp file", e);
            // Returning null here stops the method before the write loop runs.
            return null;
        }
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                for (int i = 0; i < 1024 + 256; i++) {
                    byte[] b = new byte[1024 * 8];
                    new Random().nextBytes(b);
                    fos.write(b);
                }
                // The URI is built only after every chunk has been written.
                Uri fileURI = Uri.fromFile(file);
                return fileURI.toString();
            }
        } catch (IOException e) {
            Log.e("AboutPage", "Couldn't open FOS");
        }
        return null;
    }
}
