/*
 * Singleton that receives an ExtensionBridge by injection and keeps it in a final field.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.config;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;

@Singleton
public class InterceptorConfig {

	private static final String TAG = InterceptorConfig.class.getName();

	private final ExtensionBridge extensionBridge;

	@Inject
	public InterceptorConfig(ExtensionBridge extensionBridge) {
		this.extensionBridge = extensionBridge;
	}
}
