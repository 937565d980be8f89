package net.cyvolor.iam.extension.emulation.request.intercept.config;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;

@Singleton
public class InterceptorConfig {

	private static final String TAG = InterceptorConfig.class.getName();

	private final ExtensionBridge config;

	@Inject
	public InterceptorConfig(ExtensionBridge config) {
		this.config = config;
	}
}
