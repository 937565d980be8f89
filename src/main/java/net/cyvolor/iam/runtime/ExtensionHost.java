/*
 * Builds and wires the extension runtime, then counts down the application's ready latch so code
 * waiting on it proceeds only after the wiring is done. Bridge scripts read from the app assets
 * feed three bridge extensions, trusted-domain, foreground and background, each paired with a
 * router on one shared MessageRouter and MessageFactory. The ExtensionBridge kept as emulator ties
 * together downloading, manifest parsing, the registry, background pages, the two storage bridges
 * and the tab manager, and sends messages through an ExtensionMessageHandler. Session state comes
 * lazily from the ApplicationManager and is handed to the registry, storage bridges, emulator and
 * trusted-domain manager.
 */
package net.cyvolor.iam.runtime;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.IOException;

import javax.inject.Provider;

import net.cyvolor.iam.BrowserHost;
import net.cyvolor.iam.BrowserUi;
import net.cyvolor.iam.data.LocaleUtils;
import net.cyvolor.iam.crx.ExtensionDownloader;
import net.cyvolor.iam.crx.ExtensionInfoFactory;
import net.cyvolor.iam.crx.ExtensionManifestParser;
import net.cyvolor.iam.crx.MessageLoader;
import net.cyvolor.iam.urlfilter.UrlFilter;
import net.cyvolor.iam.urlfilter.UrlPatternMatcher;
import net.cyvolor.iam.urlfilter.WildcardMatcher;
import net.cyvolor.iam.extension.emulation.ApiScriptBuilder;
import net.cyvolor.iam.extension.emulation.BridgeScriptLoader;
import net.cyvolor.iam.extension.emulation.bridge.BackgroundBridgeExtension;
import net.cyvolor.iam.extension.emulation.bridge.BackgroundRouter;
import net.cyvolor.iam.extension.emulation.bridge.ForegroundBridgeExtension;
import net.cyvolor.iam.extension.emulation.bridge.ForegroundRouter;
import net.cyvolor.iam.extension.emulation.bridge.TrustedDomainBridgeExtension;
import net.cyvolor.iam.extension.emulation.bridge.TrustedDomainRouter;
import net.cyvolor.iam.extension.emulation.messaging.MessageRouter;
import net.cyvolor.iam.extension.emulation.messages.MessageFactory;
import net.cyvolor.iam.extension.emulation.runtime.BackgroundPageLoader;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionResource;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionMessageHandler;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionRegistry;
import net.cyvolor.iam.extension.emulation.runtime.LocalStorageBridge;
import net.cyvolor.iam.extension.emulation.runtime.SyncStorageBridge;
import net.cyvolor.iam.extension.emulation.trusteddomain.TrustedDomainManager;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;

public class ExtensionHost
{
	
	private TrustedDomainBridgeExtension trustedDomainBridgeExtension;
	private ForegroundBridgeExtension foregroundBridgeExtension;
	private BackgroundBridgeExtension backgroundBridgeExtension;
	private ForegroundRouter foregroundRouter;
	private BackgroundRouter backgroundRouter;
	private ExtensionRegistry extensionRegistry;
	private ExtensionBridge emulator;
	private TrustedDomainRouter trustedDomainRouter;
	private ExtensionMessageHandler messageHandler;
	
	private ApplicationManager applicationManager;
	private SessionState state;

	public ExtensionHost(final BrowserHost browserHost, final BrowserUi browserUi, Context context, UiThreadRunner uiThreadRunner, ContextWrapper contextWrapper
			, ApplicationManager appManager) {

		// Must be set before the first getState call, since getState reads the state from it.
		applicationManager = appManager;
		
		ApiScriptBuilder apiScriptBuilder = new ApiScriptBuilder(contextWrapper.getAssets());
		
		BridgeScriptLoader bridgeScriptLoader = new BridgeScriptLoader(contextWrapper.getAssets(), apiScriptBuilder);
		
		// If a bridge fails to load, the error is only logged and construction goes on, so that
		// bridge and any after it stay null and are passed as null to the routers below.
		try {
			trustedDomainBridgeExtension = new TrustedDomainBridgeExtension(bridgeScriptLoader);
			foregroundBridgeExtension = new ForegroundBridgeExtension(bridgeScriptLoader);
			backgroundBridgeExtension = new BackgroundBridgeExtension(bridgeScriptLoader);
		} catch (IOException e) {
			Log.e(TAG, "Could not create extension bridges.", e);
		}
		// One MessageRouter and one MessageFactory instance are shared by the three routers, the
		// message handler, the emulator and the trusted-domain manager.
		MessageRouter emulatorMessageRouter = new MessageRouter();
		MessageFactory messageFactory = new MessageFactory();
		foregroundRouter = new ForegroundRouter(emulatorMessageRouter, messageFactory, foregroundBridgeExtension);
		
		backgroundRouter = new BackgroundRouter(emulatorMessageRouter, messageFactory, backgroundBridgeExtension);

		ExtensionDownloader extensionDownloader = new ExtensionDownloader(applicationManager.createConnectionFactory());

		UrlPatternMatcher urlPatternMatcher = new UrlPatternMatcher();
		WildcardMatcher wildcardMatcher = new WildcardMatcher();
		// The same matcher instances go to both the filter and the manifest parser.
		UrlFilter urlFilter = new UrlFilter(urlPatternMatcher, wildcardMatcher);
		final ExtensionManifestParser manifestParser = new ExtensionManifestParser(urlFilter, urlPatternMatcher, wildcardMatcher);

		LocaleUtils localeUtils = new LocaleUtils();
		MessageLoader messageLoader = new MessageLoader(localeUtils);
		ExtensionInfoFactory extensionInfoFactory = new ExtensionInfoFactory(messageLoader);

		// Each get builds a fresh TabView for the browser host and UI, with -1 and true as passed;
		// the registry and the background page loader share this provider.
		Provider<TabView> tabProvider = new Provider<TabView>() {

			@Override
			public TabView get() {
				return createTab();
			}

			public TabView createTab(){
				return new TabView(browserHost, browserUi, -1, true);
			}
		};

		extensionRegistry = new ExtensionRegistry(tabProvider, extensionInfoFactory, getState());

		BackgroundPageLoader backgroundPageLoader = new BackgroundPageLoader(tabProvider, manifestParser);
		// Supplies a new ExtensionResource on each get for the emulator.
		Provider<ExtensionResource> extensionResourceProvider = new Provider<ExtensionResource>() {

			@Override
			public ExtensionResource get() {
				return createResource();
			}

			public ExtensionResource createResource(){
				return new ExtensionResource();
			}
		};

		LocalStorageBridge localStorageBridge = new LocalStorageBridge(getState());
		SyncStorageBridge syncStorageBridge = new SyncStorageBridge(getState());

		// After its first non-null result getState returns the cached object, so these components
		// share one SessionState.
		emulator = new ExtensionBridge(extensionDownloader, extensionRegistry, TabManager.getInstance(), messageFactory, manifestParser, extensionInfoFactory, localeUtils, backgroundPageLoader, extensionResourceProvider, uiThreadRunner, getState(), localStorageBridge, syncStorageBridge);

		messageHandler = new ExtensionMessageHandler(emulatorMessageRouter, emulator);
		// The emulator and handler refer to each other: the handler takes the emulator in its
		// constructor, and the emulator receives the handler through this setter afterward.
		emulator.setMessageSender(messageHandler);
		
		TrustedDomainManager trustedDomainManager = new TrustedDomainManager(messageFactory, emulator, getState());
		trustedDomainRouter = new TrustedDomainRouter(trustedDomainManager, emulatorMessageRouter, messageFactory, trustedDomainBridgeExtension);

 		// Signal that the extension host is set up
 		ApplicationManager.getInstance().getReadyLatch().countDown();
	}

	public ExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

	public ExtensionBridge getEmulator(){
		return emulator;
	}

	/**
	 * Fetches the session state from the application manager on first use and keeps it; a null
	 * result is fetched again on the next call.
	 */
	protected SessionState getState() {
		if (state == null) {
			state = applicationManager.getAppState();
		}
		return state;
	}

	/**
	 * Static initialisation runs before any constructor, so the tag is set when the catch in the
	 * constructor logs with it.
	 */
	private static String TAG = ExtensionHost.class.getSimpleName();
	
}
