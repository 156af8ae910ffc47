/*
 * Judges whether a byte buffer holds a readable image. formatForImageMagicNumbersWithData matches
 * known file signatures, and statusForImageWithData adds a bounds-only BitmapFactory decode. An
 * unknown signature yields BadFormat, and a failed decode yields Broken, which overrides
 * BadFormat; Corrupt is never produced here. scrambleSomeBytes damages a buffer at random, in
 * place.
 */
package com.jalriro.page.camera;

import android.graphics.BitmapFactory;

import java.util.Random;

public class PictureHelp {

	public static enum PictureStatus {
		Good, BadFormat, Corrupt, Broken
	}

	public static enum PictureFormat {
		Png, Jpeg, Jfif, Exif, Bmp, Gif, Unknown
	}

	/**
	 * True only when data starts with every byte of header; a buffer shorter than the header never
	 * matches.
	 */
	private static boolean checkHeader(byte[] data, byte[] header) {
		if (data.length < header.length) {
			return false;
		}
		for (int i = 0; i < header.length; i++) {
			if (data[i] != header[i]) {
				return false;
			}
		}
		return true;
	}

	public static PictureFormat formatForImageMagicNumbersWithData(byte[] data) {
		byte[] jpeg_magic = { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xd9 };
		byte[] jfif_magic = { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0 };
		byte[] exif_magic = { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe1 };

		byte[] gif_magic = { 'G', 'I', 'F', '8' };
		byte[] bmp_magic = { 'B', 'M' };
		byte[] png_magic = { (byte)0x89, 'P', 'N', 'G', '\r', '\n',
				0x1a, '\n' };

		PictureFormat fmt = PictureFormat.Unknown;

		// Order matters. The Jpeg test looks at the first two bytes and the last two, so a
		// complete JPEG ending in the ff d9 end marker counts as Jpeg even when it also carries a
		// JFIF or Exif header. Jfif and Exif are only reached when that end marker is absent, as
		// in a truncated file.
		if (checkHeader(data, png_magic)) {
			fmt = PictureFormat.Png;
		} else if (data.length >= 4 && data[0] == jpeg_magic[0]
				&& data[1] == jpeg_magic[1]
				&& data[data.length - 2] == jpeg_magic[2]
				&& data[data.length - 1] == jpeg_magic[3]) {
			fmt = PictureFormat.Jpeg;
		} else if (checkHeader(data, jfif_magic)) {
			fmt = PictureFormat.Jfif;
		} else if (checkHeader(data, exif_magic)) {
			fmt = PictureFormat.Exif;
		} else if (checkHeader(data, gif_magic)) {
			fmt = PictureFormat.Gif;
		} else if (checkHeader(data, bmp_magic)) {
			fmt = PictureFormat.Bmp;
		}

		return fmt;
	}	

	public static PictureStatus statusForImageWithData(byte[] data) {
		PictureStatus status = PictureStatus.Good;
		PictureFormat fmt = PictureHelp.formatForImageMagicNumbersWithData(data);

		if (fmt == PictureFormat.Unknown) {
			status = PictureStatus.BadFormat;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the header is parsed and no bitmap is allocated; a
		// failed parse leaves the width, height or MIME type unset.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0
				|| opts.outMimeType == null) {
			status = PictureStatus.Broken;
		}
		return status;
	}

	public static byte[] scrambleSomeBytes(byte[] data) {
		// mess up a few bytes randomly
		Random random = new Random();
		// Starts past the first twentieth and hits each byte with odds of 1 in 500, writing a
		// value from 0 to 254; a 100000-byte buffer is scanned from index 5000 and has about 190
		// bytes changed.
		for (int i = data.length / 20; i < data.length; i++) {
			if (random.nextInt(500) == 0) {
				data[i] = (byte) random.nextInt(255);
			}
		}
		// corrupt the footer or header
		if (random.nextInt(2) == 0) {
			// Half the time the last two bytes change, which can break the Jpeg end-marker test.
			data[data.length - 1] = (byte) random.nextInt(255);
			data[data.length - 2] = (byte) random.nextInt(255);
		}
		// A one-in-five chance rewrites the four signature bytes when there are at least four.
		if (random.nextInt(5) == 0 && data.length >= 4) {
			data[0] = (byte) random.nextInt(255);
			data[1] = (byte) random.nextInt(255);
			data[2] = (byte) random.nextInt(255);
			data[3] = (byte) random.nextInt(255);
		}

		return data;
	}
}
