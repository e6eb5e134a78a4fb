/*
 * Lets each test class run against its own variant of the SDK's settings. The class names a
 * variant with @AppSettings, and the runner swaps the packed resource apk that Robolectric loads
 * for that variant's apk.
 */
package com.solbedex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class in an app whose assets/solbedex.properties is the variant named by
 * {@link AppSettings}: src/test/settings/NAME, packed by the build as NAME.apk.
 */
public class AppSettingsRunner extends RobolectricTestRunner {

	/**
	 * Runtime retention is needed so that getAnnotation can find the annotation by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface AppSettings {
		String value();
	}

	private final String settings;

	public AppSettingsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// The test class must carry @AppSettings; without it getAnnotation returns null and the
		// runner cannot be built.
		settings = testClass.getAnnotation(AppSettings.class).value();
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		// Copied into a fresh Properties, so the object from the superclass is left unchanged.
		properties.putAll(super.getBuildSystemApiProperties());
		// Only the "solbedex.apk" part of the path changes: with "indoor" a path ending in
		// solbedex.apk ends in indoor.apk, and a path without that part is left as it is.
		properties.setProperty("android_resource_apk",
				properties.getProperty("android_resource_apk").replace("solbedex.apk", settings + ".apk"));
		return properties;
	}
}
