package com.jalriro.jsenv;

import android.net.Uri;
import android.util.Log;

import com.jalriro.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip archive in a temporary file, writing entries in call order. If the temporary file
 * cannot be created, every method does nothing and returns false or null.
 */
public class ZipFile {
  private static final String TAG = "ZipFile";

  private ZipOutputStream zipstream;
  private File outputfile;

  public ZipFile() {
    try {
      // createTempFile makes a new uniquely named file in the default temp directory, so several
      // archives can exist at once.
      this.outputfile = File.createTempFile("recovery", ".zip");
      this.zipstream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.outputfile)));
    } catch(IOException e) {
      Log.e(TAG, "could not create temporary zip file", e);
    }
  }

  // Store contents of a file in the archive.
  // @param archive_path Path in the archive to store this entry.
  // @param uri URI to get the source file contents from.
  // @returns true on success or false on failure.
  public boolean storeFile(final String archive_path, final String uri) {
    if(this.outputfile == null) return false;
    InputStream stream = null;

    try {
      final URI sourcefile = new URI(uri);
      final File actualpath = new File(sourcefile.getPath());
      stream = new BufferedInputStream(new FileInputStream(actualpath));
      // Reusing an archive_path makes putNextEntry throw a ZipException. It is caught as an
      // IOException below, so the call returns false.
      final ZipEntry entry = new ZipEntry(archive_path);
      this.zipstream.putNextEntry(entry);
      IO.copy(stream, this.zipstream);
      this.zipstream.closeEntry();
      // Success!
      return true;
    } catch(URISyntaxException e) {
      Log.e(TAG, "bad URI: " + uri, e);
    } catch(FileNotFoundException e) {
      Log.e(TAG, "file not found: " + uri, e);
    } catch(IOException e) {
      Log.e(TAG, "failed to write zip file", e);
    } finally {
      // Close input stream if necessary.
      if(stream != null) {
        try { stream.close(); } catch(IOException e) {
          Log.e(TAG, "Failed to close input stream", e);
        }
      }
    }
    // Else failed.
    return false;
  }

  // Store contents of a string in file
  // @param archive_path Path in the archive to store this entry.
  // @param contents The contents of the file
  // @returns true on success or false on failure.
  public boolean storeString(final String archive_path, final String contents) {
    if(this.outputfile == null) return false;
    try {
      final ZipEntry entry = new ZipEntry(archive_path);
      this.zipstream.putNextEntry(entry);
      // The string is always written as UTF-8, whatever the platform default charset.
      this.zipstream.write(contents.getBytes("UTF-8"));
      this.zipstream.closeEntry();
      return true;
    } catch(UnsupportedEncodingException e) {
      Log.e(TAG, "could not encode file contents as UTF-8", e);
    } catch(IOException e) {
      Log.e(TAG, "failed to write zip file", e);
    }
    return false;
  }

  // Close the archive and get the file URI
  // @returns URI string to location of the temporary zip file.
  public String close() {
    String fileuri = null;
    if(this.outputfile == null) return fileuri;

    try {
      if(this.zipstream != null) {
        this.zipstream.close();
        this.zipstream = null;
      }
      fileuri = Uri.fromFile(this.outputfile).toString();
    } catch(IOException e) {
      Log.e(TAG, "could not close zip file", e);
    }

    return fileuri;
  }

  // Delete the archive (be sure to call this afterwards).
  public void delete() {
    if(this.outputfile == null) return;
    // Removes the temporary archive. Without this call, the file stays in the temp directory after
    // close.
    this.outputfile.delete();
  }

}
