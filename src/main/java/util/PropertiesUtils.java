package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
	/**
	 * Reads fileName from the classpath and returns the value of key, or null when it is absent.
	 */
	public static String getValue(String key, String fileName) {
		Properties p=new Properties();
		// The file is read again on every call. A missing file gives a null stream, which load
		// rejects with NullPointerException rather than IOException.
		try (InputStream in=PropertiesUtils.class.getClassLoader().getResourceAsStream(fileName)) {
			p.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return p.getProperty(key);
	}
}
