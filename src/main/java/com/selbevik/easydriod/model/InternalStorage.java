/*
 * Saves and loads one object per key with Java serialization, in an app-private file named by the
 * key, so writing a key replaces its earlier file. Errors are swallowed: writeObject only prints
 * the trace, and readObject logs the same "not found" message for any error, such as a missing
 * file, unreadable data or an unknown class, and then returns null.
 */
package com.selbevik.easydriod.model;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class InternalStorage {
	
	public static String TAG = InternalStorage.class.getSimpleName();

	private InternalStorage() {
	}

	public static void writeObject(Context context, String key, Object object) {
		try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
			 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Object readObject(Context context, String key) {
		try (FileInputStream fis = context.openFileInput(key);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			return ois.readObject();
		} catch (Exception e) {
			Log.e(TAG, "Model: " + key + " not found!");
			return null;
		}
	}
}
