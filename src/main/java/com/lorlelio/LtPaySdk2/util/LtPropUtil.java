/*
 * Reads and writes Java properties files at a file path, and reads properties bundled in assets
 * with a cache. Each mutating call reads the whole file, changes the Properties in memory and
 * rewrites the file, so a missing file is created on save. Every method is synchronized on the
 * class, so these read-modify-write cycles do not interleave with one another. Asset reads are
 * cached per path through SoftReferences, so memory pressure can drop an entry, which is then
 * reloaded.
 */
package com.lorlelio.LtPaySdk2.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Properties;

public class LtPropUtil {
	/**
	 * Created on the first asset read and keyed by asset path.
	 */
	private static HashMap<String, SoftReference<Properties>> mPropertyMap;

	/**
	 * A missing file gives null properties, so empty ones are saved, creating the file.
	 */
	public synchronized static boolean clearProperty(String path) {
		Properties properties = readPropertyFromSdcard(path);
		if ((properties != null) && (!properties.isEmpty())) {
			properties.clear();
		}
		return savePropertyToSdcard((properties == null) ? new Properties() : properties, path);
	}

	public synchronized static String getProperty(String key, String dafaultValue, String path) {
		Properties properties = readPropertyFromSdcard(path);
		String result;
		// A missing or empty file returns the default as given; a value found in the file is
		// trimmed, so " 5 " becomes "5".
		if ((properties == null) || (properties.isEmpty()))
			result = dafaultValue;
		else {
			result = properties.getProperty(key, dafaultValue).trim();
		}
		return result;
	}

	public synchronized static String getPropertyFromAssets(Context context, String key, String defaultValue, String path) {
		SoftReference<Properties> temProperties = null;
		if (mPropertyMap == null) {
			mPropertyMap = new HashMap<String, SoftReference<Properties>>();
		}
		temProperties = mPropertyMap.get(path);

		// The asset is reloaded when the path is uncached or its SoftReference has been cleared.
		if ((temProperties == null) || (temProperties.get() == null)) {
			try {
				Properties processPro = new Properties();
				InputStream is = context.getAssets().open(path);
				processPro.load(is);
				is.close();
				temProperties = new SoftReference<Properties>(processPro);
				mPropertyMap.put(path, temProperties);
			} catch (Exception e) {
				Log.e("Joy_PropertiesUtil", "Exception:" + e.getMessage());
			}
		}

		Properties properties = (temProperties == null) ? null : temProperties.get();
		if (properties == null) {
			return defaultValue;
		}
		return properties.getProperty(key, defaultValue).trim();
	}

	public synchronized static boolean isEmptyProperty(String path) {
		Properties properties = readPropertyFromSdcard(path);
		return (properties == null) || (properties.isEmpty());
	}

	/**
	 * null means the file is missing or unreadable, which callers treat differently from an empty
	 * file.
	 */
	private synchronized static Properties readPropertyFromSdcard(String path) {
		Properties properties = new Properties();
		try {
			InputStream is = new FileInputStream(path);
			properties.load(is);
			is.close();
			return properties;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized static boolean removeProperty(Object key, String path) {
		Properties properties = readPropertyFromSdcard(path);
		// With no file there is nothing to remove, so this reports success without creating a
		// file.
		if (properties == null) {
			return true;
		}
		properties.remove(key);
		return savePropertyToSdcard(properties, path);
	}

	public synchronized static boolean saveProperty(Object key, Object value, String path) {
		Properties properties = readPropertyFromSdcard(path);
		if (properties == null) {
			properties = new Properties();
		}
		// Adds the key or replaces its old value, and the whole file is then rewritten.
		properties.put(key, value);
		return savePropertyToSdcard(properties, path);
	}

	public synchronized static boolean saveProperty(HashMap<Object, Object> hashMap, String path) {
		Properties properties = readPropertyFromSdcard(path);
		if (properties == null) {
			properties = new Properties();
		}
		// The file is rewritten even when the map is null or empty; keys already present are
		// overwritten by the map's values.
		if ((hashMap != null) && (!hashMap.isEmpty())) {
			properties.putAll(hashMap);
		}
		return savePropertyToSdcard(properties, path);
	}

	private synchronized static boolean savePropertyToSdcard(Properties properties, String path) {
		try {
			// Opening the stream truncates the file, so a failure during store can leave it empty,
			// and the method returns false.
			OutputStream os = new FileOutputStream(path);
			properties.store(os, "");
			os.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
