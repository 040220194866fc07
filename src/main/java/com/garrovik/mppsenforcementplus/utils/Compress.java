/*
 * Packs files into a zip archive, or writes one string into a gzip-compressed file as a
 * Java-serialized object. zip reads the file list and target path set by the two-argument
 * constructor, so an instance from the no-argument constructor can only use gzip. Both methods
 * print any exception and return normally, so callers get no sign of failure.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress 
{
	private static final int BUFFER = 2048;
	private String[] files;
	private String zipFile;

	public Compress()
	{
	}

	public Compress(String[] files, String zipFile) 
	{
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() 
	{
		try  
		{
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for(int i = 0; i < files.length; i++) 
			{
				Log.v("Compress", "Adding: " + files[i]);
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				// Entries are named by the text after the last '/', so folders are dropped, e.g.
				// "logs/app.txt" becomes "app.txt". Two inputs with the same name raise a
				// ZipException, which ends the loop through the catch.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) 
				{
					out.write(data, 0, count);
				}
				origin.close();
			}

			// Closing the zip stream writes the archive's closing records and closes the file
			// under it.
			out.close();
		} catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	public void gzip(String outputFile, String inputText)
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(outputFile);
			GZIPOutputStream gzos = new GZIPOutputStream(fout);
			// The file holds a serialized String, not plain text; reading it back takes a
			// GZIPInputStream wrapped in an ObjectInputStream.
			ObjectOutputStream oos = new ObjectOutputStream(gzos);
			oos.writeObject(inputText);
			// Closing flushes the object stream, finishes the gzip data and closes the file.
			oos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
