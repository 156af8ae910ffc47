/*
 * Immutable pair of a saved picture file and the status its bytes were graded with.
 */
package com.jalriro.page.camera;

import java.io.File;

public class PictureResult {
	public final File file;
	public final PictureHelp.PictureStatus status;
	public PictureResult(File file, PictureHelp.PictureStatus status) { this.file = file; this.status = status; }
}
