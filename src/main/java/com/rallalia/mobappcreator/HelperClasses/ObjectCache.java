package com.rallalia.mobappcreator.HelperClasses;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.content.Context;

import com.rallalia.mobappcreator.Utils;

/**
 * Keeps Serializable objects in files of the app's cache dir, one file per key (no expiry).
 */
public class ObjectCache {

	public ObjectCache() {
	}

	// null when nothing was stored under the key
	public Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		File file = getFile(context, key);
		if (!file.exists()) {
			return null;
		}
		// Throws ClassNotFoundException when a stored class is no longer in the app, and
		// IOException for an unreadable file.
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public void writeObject(Context context, String key, Object value) throws IOException {
		File file = getFile(context, key);
		// Written aside first, so a reader never sees half a file
		File tmp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			out.writeObject(value);
		} finally {
			out.close();
		}
		// On failure the temp file is removed and the caller gets an IOException. An earlier file
		// for the key is not touched here.
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("Could not store " + key);
		}
	}

	// Keys hold ids and search hashes; the file name is their md5
	private File getFile(Context context, String key) {
		// The same key always maps to the same file. The system may clear the cache dir, so
		// callers must handle a null read.
		return new File(context.getCacheDir(), "oc_" + Utils.md5(key));
	}
}
