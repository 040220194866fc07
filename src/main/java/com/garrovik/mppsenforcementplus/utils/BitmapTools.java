/*
 * Static helpers that move bitmaps between Bitmap objects, Base64 text, files and URLs.
 * encodeTobase64 and decodeBase64 mirror each other: one compresses to bytes and Base64-encodes
 * them, the other decodes Base64 and hands the bytes to BitmapFactory. bitmapFromUrl and urlToFile
 * open URL connections with one-second connect and read timeouts. bitmapFromUrl passes its errors
 * to the caller. urlToFile copies each URL to a local file, logs any failure for that entry and
 * moves on to the next.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class BitmapTools
{
	/**
	 * Counts read calls, not bytes: the copy stops after 20000 reads of at most 1024 bytes each,
	 * so a file holds at most 20,480,000 bytes.
	 */
	private static final int FILE_SIZE_MAX = 20000;

	/**
	 * Both timeouts are in milliseconds: one second to connect and one second for each blocking
	 * read.
	 */
	private static final int CONNECTION_TIMEOUT = 1000;
	private static final int READ_TIMEOUT = 1000;

	public static String encodeTobase64(Bitmap image, Bitmap.CompressFormat compFormat, int quality)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(compFormat, quality, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * Creates or overwrites the file at path with the compressed bitmap; any IOException from
	 * opening or writing reaches the caller.
	 */
	public static void saveBitmap(Bitmap bm, Bitmap.CompressFormat c, int quality, String path) throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		FileOutputStream os = new FileOutputStream(path);
		bm.compress(c, quality, os);
		os.flush();
		stream.flush();
		os.close();
		stream.close();
	}

	public static Bitmap decodeBase64(String input)
	{
		byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
		// BitmapFactory returns null when the decoded bytes are not a readable image.
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}

	public static Bitmap bitmapFromUrl(String url) throws Exception
	{
		URL urlConnection = new URL(url);
		URLConnection connection = urlConnection.openConnection();
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		InputStream input = connection.getInputStream();
		try
		{
			// A stream that is not a readable image decodes to null; the finally block closes the
			// stream in every case, null result included.
			return BitmapFactory.decodeStream(input);
		} finally
		{
			input.close();
		}
	}

	public static void urlToFile(Map<String, String> sUrls)
	{
		// A null or empty map does nothing.
		if(sUrls == null || sUrls.isEmpty())
		{
			return;
		}

		// Each key is the destination file path and each value the source URL.
		for (Map.Entry<String, String> entry : sUrls.entrySet())
		{
			InputStream input = null;
			OutputStream output = null;
			try
			{
				URL urlConnection = new URL(entry.getValue());
				URLConnection connection = urlConnection.openConnection();
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				input = connection.getInputStream();
				output = new FileOutputStream(new File(entry.getKey()));

				byte data[] = new byte[1024];
				int sizeFile = 0;
				int count;
				// The loop ends at end of stream (-1) or once the read cap is reached, whichever
				// comes first.
				while ((count = input.read(data)) > 0 && sizeFile<FILE_SIZE_MAX)
				{
					sizeFile++;
					output.write(data, 0, count);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("MPay2ParkEnforcement", " BitmapTools->bitmapUrlToFile " + e);
			} finally
			{
				try
				{
					if (output != null)
					{
						output.flush();
						output.close();
					}
					if (input != null)
						input.close();
				} catch (IOException e)
				{
					e.printStackTrace();
					Log.e("MPay2ParkEnforcement", " BitmapTools->bitmapUrlToFile " + e);
				}
			}
		}


	}

}
