/*
 * Answers messages from extension pages and content frames about storage, tabs, cookies, locale,
 * frames and extension views, builds the resources an extension loads, and installs, updates and
 * restores extensions. Most handlers create a reply through the message factory and address it
 * back to the sender's extension id and connection id. Work that touches tabs, views or the
 * registry runs through the UI thread runner, and the calling thread waits for the result.
 * Concurrent maps hold state shared across calls: a frame id counter per view and the registered
 * frames per extension, alongside one global instance id counter. Storage writes send a
 * storage-changed message through the message sender, so setMessageSender must run before such
 * writes and before install events.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import net.cyvolor.iam.data.LocaleUtils;
import net.cyvolor.iam.data.UrlUtils;
import net.cyvolor.iam.crx.CrxFile;
import net.cyvolor.iam.crx.ExtensionDownloader;
import net.cyvolor.iam.crx.ExtensionInfo;
import net.cyvolor.iam.crx.ExtensionInfoFactory;
import net.cyvolor.iam.crx.ExtensionManifestParser;
import net.cyvolor.iam.runtime.UiThreadRunner;
import net.cyvolor.iam.download.DownloadUtils;
import net.cyvolor.iam.download.FileWriteTask;
import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messages.AcceptedLanguagesMessage;
import net.cyvolor.iam.extension.emulation.messages.BackgroundChromeApisCompleteMessage;
import net.cyvolor.iam.extension.emulation.messages.CaptureVisibleTabMessage;
import net.cyvolor.iam.extension.emulation.messages.ClearStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.CreateTabMessage;
import net.cyvolor.iam.extension.emulation.messages.ErrorMessage;
import net.cyvolor.iam.extension.emulation.messages.ExtensionInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.ExtensionViewsMessage;
import net.cyvolor.iam.extension.emulation.messages.FrameInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.GetAcceptedLanguagesMessage;
import net.cyvolor.iam.extension.emulation.messages.GetExtensionViewsMessage;
import net.cyvolor.iam.extension.emulation.messages.GetStorageBytesInUseMessage;
import net.cyvolor.iam.extension.emulation.messages.GetStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.GetTabInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageFactory;
import net.cyvolor.iam.extension.emulation.messages.MessageType;
import net.cyvolor.iam.extension.emulation.messages.QueryTabMessage;
import net.cyvolor.iam.extension.emulation.messages.QueryTabResultMessage;
import net.cyvolor.iam.extension.emulation.messages.RegisterExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.RegisterFrameMessage;
import net.cyvolor.iam.extension.emulation.messages.RemoveStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.RemoveTabMessage;
import net.cyvolor.iam.extension.emulation.messages.SetStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.StorageMessage;
import net.cyvolor.iam.extension.emulation.messages.StorageBytesInUseMessage;
import net.cyvolor.iam.extension.emulation.messages.StorageChangedMessage;
import net.cyvolor.iam.extension.emulation.messages.StorageSetMessage;
import net.cyvolor.iam.extension.emulation.messages.TabInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.UpdateTabMessage;
import net.cyvolor.iam.extension.emulation.messages.VisibleTabDataUrlMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookieInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookieRemoveDetails;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesGetAllMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesGetAllResultMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesRemoveMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesRemoveResultMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesSetMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.CookieDetails;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.FrameDetails;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.RuntimeInstallDetails;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageEntry;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.TabDetails;
import net.cyvolor.iam.extension.emulation.messaging.messages.download.DownloadDataMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.ExtensionInstalledMessage;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.CookieConverter;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.widgets.TabScreenshotHelper;
import net.serverdata.connectid.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;

public class ExtensionBridge {
    private static final String TAG = ExtensionBridge.class.getName();
    private final ExtensionInfoFactory extensionInfoFactory;
    private final ExtensionManifestParser manifestParser;
    private final BackgroundPageLoader backgroundPageLoader;
    private final ExtensionRegistry extensionRegistry;
    private final ExtensionDownloader extensionDownloader;
    private final Provider<ExtensionResource> resourceProvider;
    private final TabManager tabManager;
    private final LocalStorageBridge localStorage;
    private final SyncStorageBridge syncStorage;
    private final UiThreadRunner uiThreadRunner;
    private final MessageFactory messageFactory;
    private final SessionState sessionState;
    private final LocaleUtils localeUtils;
    /**
     * Numbers each extension instance that buildFrameInfo hands out, across all views and frames;
     * the first id is 1 because incrementAndGet runs before use, and the counter never resets
     * while this object lives.
     */
    private final AtomicInteger instanceIdCounter = new AtomicInteger(0);
    /**
     * Keyed by view id, holding the last frame id given out in that view; a counter starts at -1
     * so the first frame of a view gets id 0, and a new main frame resets it.
     */
    private final ConcurrentHashMap<String, AtomicInteger> frameIdCounters = new ConcurrentHashMap<>();
    /**
     * Keyed by extension id, holding the frames registered through getExtensionInfo; the lists are
     * CopyOnWriteArrayList so getExtensionViews can read while a background page replaces its own
     * entry.
     */
    private final ConcurrentHashMap<String, List<FrameDetails>> extensionViews = new ConcurrentHashMap<>();
    /**
     * Stays null until setMessageSender is called; handleInstallEvent checks for null and logs,
     * while sendStorageChanged forwards without a check.
     */
    private ExtensionMessageHandler messageSender = null;

    /**
     * Turns cookie requests into HttpCookie objects and header strings, and builds the delete
     * expression used by removeCookie.
     */
    private CookieConverter cookieTranslator;
    /**
     * Engine cookie store; its hashCode serves as the store id in every cookie reply, so ids agree
     * between setCookie and getAllCookies.
     */
    private XWalkCookieManager cookieManager;

    /**
     * Stores each collaborator as given; only the cookie converter and the cookie manager are
     * obtained here rather than passed in.
     */
    public ExtensionBridge(ExtensionDownloader extensionDownloader,
                           ExtensionRegistry extensionRegistry,
                           TabManager tabManager,
                           MessageFactory messageFactory,
                           ExtensionManifestParser manifestParser,
                           ExtensionInfoFactory extensionInfoFactory,
                           LocaleUtils localeUtils,
                           BackgroundPageLoader backgroundPageLoader,
                           Provider<ExtensionResource> resourceProvider,
                           UiThreadRunner uiThreadRunner,
                           SessionState sessionState,
                           LocalStorageBridge localStorage,
                           SyncStorageBridge syncStorage) {

        this.extensionDownloader = extensionDownloader;
        this.extensionRegistry = extensionRegistry;
        this.tabManager = tabManager;
        this.messageFactory = messageFactory;
        this.manifestParser = manifestParser;
        this.extensionInfoFactory = extensionInfoFactory;
        this.localeUtils = localeUtils;
        this.backgroundPageLoader = backgroundPageLoader;
        this.resourceProvider = resourceProvider;
        this.uiThreadRunner = uiThreadRunner;
        this.sessionState = sessionState;
        this.localStorage = localStorage;
        this.syncStorage = syncStorage;

        cookieTranslator = new CookieConverter();
        // The cookie manager is read once here, so a manager that replaces it later is not seen by
        // this bridge.
        cookieManager = ApplicationManager.getInstance().getCookieManager();
    }

    /**
     * Looks the extension up in the registry and leaves the web-accessible decision to the
     * manifest parser, which reads that extension's manifest.
     */
    public boolean hasResource(String id, String resourceName) throws JSONException, MalformedURLException {
        ExtensionInfo extension = extensionRegistry.getExtension(id);
        return manifestParser
                .isWebAccessibleResource(extension, resourceName);
    }

    /**
     * Builds the stream, MIME type, encoding and content security policy for one path inside an
     * extension; path must start with '/', since its first character is dropped before the file
     * lookup.
     */
    public ExtensionResource buildResourceResponse(String id, String path) throws UnsupportedEncodingException, JSONException {
        ByteArrayInputStream inputStream = null;
        String mimeType = null;
        String encoding = null;
        ExtensionResource resource = resourceProvider.get();
        ExtensionInfo extension = extensionRegistry.getExtension(id);

        // This path has no file in the package: a page is generated that loads each manifest
        // background script in order, e.g. scripts a.js and b.js give a body of two script tags
        // with a.js first.
        if ("/_generated_background_page.html".equals(path)) {
            StringBuilder builder = new StringBuilder();
            List<String> scripts = manifestParser.getBackgroundScripts(extension);

            for (String script : scripts) {
                builder.append(String.format("<script src=\"%s\"></script>", script));
            }

            String markup = String.format("<html><head></head><body>%s</body></html>", builder.toString());
            // The generated markup is always served as UTF-8 text/html.
            inputStream = new ByteArrayInputStream(
                    markup.getBytes("UTF-8"));
            mimeType = "text/html";
            encoding = "utf-8";
        } else {
            List<String> backgroundScripts =
                    manifestParser.getBackgroundScripts(extension);

            // For any other path the resource also records the last listed background script, e.g.
            // b.js for [a.js, b.js]; an absent or empty list records nothing.
            if (backgroundScripts != null && backgroundScripts.size() > 0) {
                String scriptPath = backgroundScripts.get(backgroundScripts.size() - 1);
                resource.setPath(path);
                resource.setLastBackgroundScript(scriptPath);
            }

            // Remove the leading '/' to get the path inside the extension
            String resourcePath = path.substring(1);
            // The type is guessed from the file name first; the file is read and its content
            // inspected only when the name gives null.
            mimeType = UrlUtils.guessMimeTypeFromName(resourcePath);

            if (mimeType == null) {
                // This read fills inputStream, so the raw-file read further down is skipped unless
                // the CSS branch replaces the stream.
                byte[] buffer = extension.getFile(resourcePath);
                inputStream = new ByteArrayInputStream(buffer);
                mimeType = UrlUtils.guessMimeTypeFromStream(inputStream);

            }

            // Text resources are served as UTF-8
            if ("application/javascript".equals(mimeType) ||
                    "text/html".equals(mimeType) ||
                    "text/plain".equals(mimeType)) {
                encoding = "utf-8";
            } else if ("text/css".equals(mimeType)){
                // CSS is served as UTF-8 too, but its body comes from getLocalizedFile instead of
                // the raw archive bytes, replacing any stream read for sniffing.
                encoding = "utf-8";
                String i18nContent = extension.getLocalizedFile(resourcePath);
                inputStream = new ByteArrayInputStream(i18nContent.getBytes
                        ("UTF-8"));
            }

            // Every other type leaves encoding null and is served from the raw archive bytes.
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(extension.getFile(resourcePath));
            }
        }

        resource.setId(id);
        resource.setPath(path);
        resource.setMimeType(mimeType);
        resource.setEncoding(encoding);
        resource.setArchiveStream(inputStream);
        // The manifest's content security policy goes with every response, the generated
        // background page included.
        resource.setContentSecurityPolicy(manifestParser.getContentSecurityPolicy(extension));
        return resource;
    }

    public Collection<String> getExtensionIds() {
        Collection<ExtensionInfo> allExtensions = extensionRegistry.getAllExtensions();
        // Capacity is twice the extension count, e.g. 6 for 3 extensions; the list gets one id per
        // registered extension in the registry's iteration order.
        Collection<String> extensionIds = new ArrayList<>(allExtensions.size() << 1);

        for (ExtensionInfo extension : allExtensions) {
            extensionIds.add(extension.getExtensionId());
        }

        return extensionIds;
    }

    /**
     * Supplies the handler that receives install replies and storage-changed messages; a second
     * call replaces the earlier handler.
     */
    public void setMessageSender(ExtensionMessageHandler sender) {
        this.messageSender = sender;
    }

    /**
     * Installs or updates with no message attached, so the load request is built with its
     * no-argument constructor.
     */
    public void installExtension(String extensionId) throws UnsupportedEncodingException, JSONException {
        installExtensionInternal(extensionId, null);
    }

    /**
     * Same as installExtension, but the load request is built from message, whose details
     * handleInstallEvent can forward.
     */
    public void installExtensionWithListener(String extensionId, ExtensionInstalledMessage message)
            throws UnsupportedEncodingException, JSONException {
        installExtensionInternal(extensionId, message);
    }

    private void installExtensionInternal(String extensionId, ExtensionInstalledMessage message)
            throws UnsupportedEncodingException, JSONException {

        // Download and package parsing run before the try block, so their exceptions reach the
        // caller, while later failures are only logged.
        CrxFile crxFile = extensionDownloader.downloadExtension(extensionId);
        ExtensionInfo extInfo = extensionInfoFactory.create(crxFile);
        // An update reloads the extension's background page that there is.
        TabView backgroundPage = extensionRegistry.getBackgroundPage(crxFile.getId());

        try {
            // Loading and registering run on the UI thread and this thread waits for them, so
            // registration is finished before the package is written to disk.
            uiThreadRunner.callOnUiThread(new Callable<Void>() {
                @Override
                public Void call() throws JSONException {
                    // handleInstallEvent later reads this request's load type and response
                    // details.
                    LoadExtensionRequest request = (message != null) ? new LoadExtensionRequest(message) : new
                            LoadExtensionRequest();

                    // Passes the earlier background page, which may be null, and registers
                    // whatever page the loader returns, null included.
                    TabView loadedPage = backgroundPageLoader.loadBackgroundPage(extInfo, backgroundPage, request);
                    extensionRegistry.register(extInfo, loadedPage);
                    // Without a background page no page load finishes the install.
                    if (loadedPage == null) {
                        handleInstallEvent(request);
                    }
                    return null;
                }
            });

            // The package is kept in the app's files directory as <id>.crx, named by the package's
            // id rather than the requested id, and overwritten on each install or update.
            File installFile = new File(ApplicationManager.getContext().getFilesDir()
                    + File.separator + crxFile.getId() + ".crx");
            FileUtils.writeByteArrayToFile(installFile, crxFile.getCrxBytes());

        } catch (Exception ex) {
            // Any exception from the UI-thread work or the file write ends here, so the caller
            // sees the install return normally.
            Log.e(TAG, "Could not load extension [" + extensionId + "]", ex);
        }
    }

    /**
     * Completes an install or update: INSTALL forwards the request's response details to the
     * message sender, UPDATE reloads every tab, and any other load type does nothing.
     */
    public void handleInstallEvent(LoadExtensionRequest request) {
        if (messageSender != null) {
            LoadType loadType = request.getLoadType();
            switch (loadType) {
                case INSTALL:
                    messageSender.forward(request.getResponseDetails());
                    break;
                case UPDATE:
                    tabManager.reloadAll();
                    break;
            }
        } else {
            Log.e(TAG, "Unable to complete install or update to extension "
                    + "as we cannot message the originating client");
        }
    }

    /**
     * Rebuilds the registry on the UI thread and only then reloads all tabs, so reloaded pages
     * meet the restored extensions; errors are logged, not thrown.
     */
    public void restoreExtensions() {
        try {
            uiThreadRunner.callOnUiThread(new Callable<Void>() {
                @Override
                public Void call() {
                    extensionRegistry.restore();
                    tabManager.reloadAll();
                    return null;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Error restoring extension - " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks each registered package for an update and reinstalls only those that have one, one
     * after another on the calling thread.
     */
    public void reloadExtensions() throws UnsupportedEncodingException, JSONException {
        Collection<ExtensionInfo> extensions = extensionRegistry.getAllExtensions();

        for (ExtensionInfo extInfo : extensions) {
            if (extensionDownloader.isUpdateAvailable(extInfo.getCrx())) {
                installExtension(extInfo.getExtensionId());
            }
        }
    }

    /**
     * Answers a frame's registration with its frame id, its tab id and, for each extension, the
     * scripts to inject at document start and end for the frame's URL.
     */
    public FrameInfoMessage buildFrameInfo(RegisterFrameMessage message)
            throws UnsupportedEncodingException, MalformedURLException, JSONException {
        FrameInfoMessage response = (FrameInfoMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE,
                MessageType.FRAME_INFO);

        //frame id consistency
        String viewId = message.getViewId();
        // A view seen for the first time gets a counter at -1; if two registrations race,
        // putIfAbsent keeps one counter per view and the loser adopts the winner's.
        AtomicInteger frameIdCounter = frameIdCounters.get(message.getViewId());
        if (frameIdCounter == null) {
            frameIdCounter = new AtomicInteger(-1);
            AtomicInteger previousResult = frameIdCounters.putIfAbsent(viewId, frameIdCounter);
            if (previousResult != null) {
                frameIdCounter = previousResult;
            }
        } else if (message.isMainFrame()) {
            //if a new page load is occurring, reset the counter
            frameIdCounter.set(-1);
        }

        // Example: in a new view the main frame gets 0 and two iframes get 1 and 2; the next main
        // frame resets the counter and gets 0 again.
        int frameId = frameIdCounter.incrementAndGet();
        // The tab id comes from the tab manager's mapping of view ids to tabs.
        int tabId = tabManager.findTabIdByViewId(viewId);
        List<FrameInfoMessage.ExtensionInstance> instances;

        response.setFrameId(frameId);
        response.setTabId(tabId);

        Collection<ExtensionInfo> extensions =
                extensionRegistry.getAllExtensions();
        instances = new ArrayList<>(extensions.size() << 1);

        FrameInfoMessage.ScriptInjection injection;
        for (ExtensionInfo extensionInfo : extensions) {
            boolean hasContent = false;
            // Each extension gets fresh install details: the frame and tab ids, a non-incognito
            // context, its localized manifest and messages parsed as JSON, and the default locale
            // as UI language.
            RuntimeInstallDetails installDetails = new RuntimeInstallDetails();

            installDetails.setFrameId(frameId);
            installDetails.setTabId(tabId);
            installDetails.setInIncognitoContext(false);
            // A manifest or messages string that is not valid JSON throws JSONException and fails
            // the whole reply.
            installDetails.setManifest(new JSONObject(extensionInfo.getLocalizedManifest()));
            installDetails.setMessages(new JSONObject(extensionInfo.getMessagesString()));
            installDetails.setUiLanguage(localeUtils.formatLocale(localeUtils.getDefaultLocale()));

            FrameInfoMessage.ExtensionInstance instance =
                    new FrameInfoMessage.ExtensionInstance();
            // The instance id is taken before it is known whether the instance is kept, so ids in
            // a reply can skip numbers, e.g. 4 and 6 when the extension given 5 had no scripts for
            // this frame.
            instance.setInstanceId(instanceIdCounter.incrementAndGet());
            instance.setName(extensionInfo.getName());
            instance.setInfo(installDetails);

            // The parser matches document-start scripts against the URL and the main-frame flag;
            // null means none apply.
            injection = manifestParser.getDocumentStartScripts(extensionInfo,
                    message.getUrl(), message.isMainFrame());
            if (injection != null) {
                hasContent = true;
                instance.setDocumentStart(injection);
            }

            injection = manifestParser.getDocumentEndScripts(extensionInfo,
                    message.getUrl(), message.isMainFrame());
            if (injection != null) {
                hasContent = true;
                instance.setDocumentEnd(injection);
            }

            // Extensions with neither document-start nor document-end scripts for this frame are
            // left out, so the list can be empty.
            if (hasContent) {
                instances.add(instance);
            }
        }

        response.setExtensions(instances);

        return response;
    }

    /**
     * Answers an extension page's registration with install details (reason INSTALL, with no frame
     * or tab ids) and records the page among the extension's views.
     */
    public ExtensionInfoMessage getExtensionInfo(RegisterExtensionMessage message)
            throws JSONException {
        ExtensionInfoMessage response = (ExtensionInfoMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE,
                MessageType.EXTENSION_INFO);

        String id = message.getFromExtensionId();
        response.setToExtensionId(id);

        ExtensionInfo extensionInfo = extensionRegistry.getExtension(id);

        RuntimeInstallDetails installDetails = new RuntimeInstallDetails();
        installDetails.setInIncognitoContext(false);
        installDetails.setManifest(new JSONObject(extensionInfo.getLocalizedManifest()));
        installDetails.setMessages(new JSONObject(extensionInfo.getMessagesString()));
        installDetails.setUiLanguage(localeUtils.formatLocale(localeUtils.getDefaultLocale()));
        installDetails.setInstallReason(RuntimeInstallDetails.InstallReason.INSTALL);
        response.setInfo(installDetails);

        // putIfAbsent stores this new list on a first registration; later registrations reuse the
        // stored list and this one is dropped.
        List<FrameDetails> addedFrames = new CopyOnWriteArrayList<>();
        List<FrameDetails> existingValues =
                extensionViews.putIfAbsent(id, addedFrames);
        List<FrameDetails> targetList = (existingValues != null) ? existingValues : addedFrames;
        FrameDetails frameDetails = new FrameDetails();
        frameDetails.setIsBackgroundPage(message.isBackgroundPage());
        frameDetails.setRoutingId(message.getRoutingId());
        // A background page that registers again (reloaded or updated) takes the place of its
        // earlier entry.
        if (message.isBackgroundPage()) {
            targetList.removeIf(frame -> frame.toJson().optBoolean("isBackgroundPage"));
        }
        // Non-background frames are only ever added here, so each such registration grows the
        // list.
        targetList.add(frameDetails);

        return response;
    }

    /**
     * Reads values for the sender's extension from the chosen area: every key when no items are
     * given, otherwise only the requested keys.
     */
    public ExtensionMessage getStorageValues(GetStorageMessage message) {
        ExtensionMessage response;
        StorageArea area = message.getArea();
        ExtensionStorage storageBackend = getStorageArea(area);

        if (storageBackend != null) {
            Collection<GetStorageMessage.StorageQueryItem> items = message.getItems();
            Collection<StorageEntry> entries;
            // A null item list means read everything; getByPrefix returns all entries stored for
            // this extension id.
            if (items == null) {
                Map<String, String> values =
                        storageBackend.getByPrefix(message.getFromExtensionId());
                entries = new ArrayList<>(values.size() << 1);
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    StorageEntry storageEntry = new StorageEntry();
                    storageEntry.setKey(entry.getKey());
                    storageEntry.setValue(entry.getValue());

                    entries.add(storageEntry);
                }
            } else {
                entries = new ArrayList<>(items.size() << 1);
                for (GetStorageMessage.StorageQueryItem item : items) {
                    String key = item.getKey();
                    // Keys are read one at a time; a missing key falls back to the item's default
                    // value, which may itself be null.
                    String value = storageBackend.get(message.getFromExtensionId(), key);

                    if (value == null) {
                        //fall back to the default value
                        value = item.getDefaultValue();
                    }

                    StorageEntry storageEntry = new StorageEntry();
                    storageEntry.setKey(key);
                    storageEntry.setValue(value);
                    entries.add(storageEntry);
                }
            }

            // Like the other replies here, this one is addressed to the sender and carries the
            // request's connection id.
            StorageMessage responseMessage = (StorageMessage)
                    messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType.STORAGE);
            response = responseMessage;
            responseMessage.setItems(entries);
            responseMessage.setToExtensionId(message.getFromExtensionId());
            responseMessage.setConnectionId(message.getConnectionId());
        } else {
            // An area that maps to no backend yields an error reply instead of a value list.
            response = buildStorageError(message, area);
        }

        return response;
    }

    /**
     * Writes the items in order, recording each key's old and new value before its write, then
     * sends one storage-changed message for the batch.
     */
    public ExtensionMessage setStorageValues(SetStorageMessage message) throws JSONException {
        ExtensionMessage response;
        StorageArea area = message.getArea();
        ExtensionStorage storageBackend = getStorageArea(area);

        if (storageBackend != null) {
            JSONObject changes = new JSONObject();
            for (SetStorageMessage.StorageItem entry : message.getItems()) {
                // The old value must be read before put, or the change would report the new value
                // as the old one.
                putChange(changes, entry.getKey(),
                        storageBackend.get(message.getFromExtensionId(), entry.getKey()), entry.getValue());
                // A key listed twice is written twice and the change keeps the last pair, e.g. k
                // stored 0 with items k=1 then k=2 reports oldValue 1, newValue 2.
                storageBackend.put(message.getFromExtensionId(), entry.getKey(), entry.getValue());
            }
            // Sent before the reply is built; with an empty item list nothing is sent, since
            // changes stays empty.
            sendStorageChanged(message.getFromExtensionId(), area, changes);

            StorageSetMessage responseMessage = (StorageSetMessage)
                    messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType.STORAGE_SET);
            response = responseMessage;
            responseMessage.setToExtensionId(message.getFromExtensionId());
            responseMessage.setConnectionId(message.getConnectionId());
        } else {
            response = buildStorageError(message, area);
        }

        return response;
    }

    /**
     * Removes each listed key and reports the removed value as oldValue with no newValue, e.g.
     * removing k that held 1 gives {k: {oldValue: 1}}.
     */
    public ExtensionMessage removeStorageValues(RemoveStorageMessage message) throws JSONException {
        StorageArea area = message.getArea();
        ExtensionStorage storageBackend = getStorageArea(area);
        if (storageBackend == null) {
            return buildStorageError(message, area);
        }

        JSONObject changes = new JSONObject();
        for (GetStorageMessage.StorageQueryItem item : message.getItems()) {
            // A key that was not stored gets an empty change object, which still makes changes
            // non-empty and so sends a message.
            putChange(changes, item.getKey(),
                    storageBackend.remove(message.getFromExtensionId(), item.getKey()), null);
        }
        sendStorageChanged(message.getFromExtensionId(), area, changes);
        return buildReply(message, MessageType.STORAGE_REMOVED);
    }

    /**
     * Clears every key of the sender's extension in the area; clear returns the removed entries,
     * and each is reported with its old value only.
     */
    public ExtensionMessage clearStorage(ClearStorageMessage message) throws JSONException {
        StorageArea area = message.getArea();
        ExtensionStorage storageBackend = getStorageArea(area);
        if (storageBackend == null) {
            return buildStorageError(message, area);
        }

        JSONObject changes = new JSONObject();
        for (Map.Entry<String, String> entry : storageBackend.clear(message.getFromExtensionId()).entrySet()) {
            putChange(changes, entry.getKey(), entry.getValue(), null);
        }
        // Nothing is sent when the extension had no keys in this area.
        sendStorageChanged(message.getFromExtensionId(), area, changes);
        return buildReply(message, MessageType.STORAGE_CLEARED);
    }

    /**
     * Counts the UTF-8 bytes of the keys and values (JSON text) asked for, or of all the
     * extension's keys when no items are given.
     */
    public ExtensionMessage getStorageBytesInUse(GetStorageBytesInUseMessage message) {
        StorageArea area = message.getArea();
        ExtensionStorage storageBackend = getStorageArea(area);
        if (storageBackend == null) {
            return buildStorageError(message, area);
        }

        // All keys are read first; when items are given, the map is replaced by only those
        // requested keys that hold a value, so missing keys add nothing.
        Map<String, String> values = storageBackend.getByPrefix(message.getFromExtensionId());
        if (message.getItems() != null) {
            values = new HashMap<>();
            for (GetStorageMessage.StorageQueryItem item : message.getItems()) {
                String value = storageBackend.get(message.getFromExtensionId(), item.getKey());
                if (value != null) {
                    values.put(item.getKey(), value);
                }
            }
        }
        int bytesInUse = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Key and value are joined before encoding, e.g. key color with stored value "red"
            // (quotes included) gives 5 + 5 = 10 bytes.
            bytesInUse += (entry.getKey() + entry.getValue()).getBytes(StandardCharsets.UTF_8).length;
        }

        StorageBytesInUseMessage response =
                (StorageBytesInUseMessage) buildReply(message, MessageType.STORAGE_BYTES_IN_USE);
        response.setBytesInUse(bytesInUse);
        return response;
    }

    /**
     * Reports exactly one language: the default locale as formatted by the locale helper.
     */
    public AcceptedLanguagesMessage getAcceptedLanguages(GetAcceptedLanguagesMessage message) {
        AcceptedLanguagesMessage response =
                (AcceptedLanguagesMessage) buildReply(message, MessageType.ACCEPTED_LANGUAGES);
        response.setLanguages(Collections.singletonList(
                localeUtils.formatLocale(localeUtils.getDefaultLocale())));
        return response;
    }

    /**
     * Looks the tab up by id and answers with its details, read on the UI thread.
     */
    public TabInfoMessage getTabInfo(GetTabInfoMessage message) throws Exception {
        TabView tab = tabManager.getTabById(message.getTabId());

        TabInfoMessage response = (TabInfoMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType.TAB_INFO);
        response.setToExtensionId(message.getFromExtensionId());
        response.setConnectionId(message.getConnectionId());
        response.setTabInfo(buildTabDetails(tab));

        return response;
    }

    /**
     * Adds each filter that was set as a string entry, booleans as "true" or "false"; unset
     * filters are omitted, so a query with none passes an empty map.
     */
    public QueryTabResultMessage queryTabs(QueryTabMessage message) throws Exception {

        Map<String, String> criteria = new HashMap<>();
        if (message.isActive() != null) {
            criteria.put("active", String.valueOf(message.isActive()));
        }
        if (message.isPinned() != null) {
            criteria.put("pinned", String.valueOf(message.isPinned()));
        }
        if (message.isHighlighted() != null) {
            criteria.put("highlighted", String.valueOf(message.isHighlighted()));
        }
        if (message.isCurrentWindow() != null) {
            criteria.put("currentWindow", String.valueOf(message.isCurrentWindow()));
        }
        if (message.isLastFocusedWindow() != null) {
            criteria.put("lastFocusedWindow", String.valueOf(message.isLastFocusedWindow()));
        }
        if (message.getStatus() != null) {
            criteria.put("status", message.getStatus());
        }
        if (message.getTitle() != null) {
            criteria.put("title", message.getTitle());
        }
        if (message.getUrl() != null) {
            criteria.put("url", message.getUrl());
        }
        if (message.getWindowId() != null) {
            criteria.put("windowId", String.valueOf(message.getWindowId()));
        }
        if (message.getWindowType() != null) {
            criteria.put("windowType", message.getWindowType());
        }
        if (message.getIndex() != null) {
            criteria.put("index", String.valueOf(message.getIndex()));
        }

        // Matching is left to the tab manager; results keep its order, and each tab costs one
        // UI-thread call in buildTabDetails.
        List<TabView> queryResults = tabManager.queryTabs(criteria);
        List<TabDetails> returnedTabs = new ArrayList<>(queryResults.size());

        for (TabView tab : queryResults) {
            returnedTabs.add(buildTabDetails(tab));
        }

        QueryTabResultMessage response = (QueryTabResultMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType.QUERY_TAB_RESULT);
        response.setToExtensionId(message.getFromExtensionId());
        response.setConnectionId(message.getConnectionId());
        response.setResults(returnedTabs);

        return response;
      }

    /**
     * Collects only the fields that were given, as strings, applies them through upsertTab on the
     * UI thread and describes whichever tab that returns.
     */
    public TabInfoMessage updateTab(UpdateTabMessage message) throws Exception {
        final Integer tabId = message.getTabId();
        final Map newTabParameters = new HashMap<>();
        if (message.getUrl() != null) {
            newTabParameters.put("url", message.getUrl());
        }
        if (message.isActive() != null) {
            newTabParameters.put("active", String.valueOf(message.isActive()));
        }
        if (message.isPinned() != null) {
            newTabParameters.put("pinned", String.valueOf(message.isPinned()));
        }
        if (message.isHighlighted() != null) {
            newTabParameters.put("highlighted", String.valueOf(message.isHighlighted()));
        }
        if (message.getOpenerTabId() != null) {
            newTabParameters.put("openerTabId", String.valueOf(message.getOpenerTabId()));
        }

        // Runs on the UI thread and blocks until the tab manager returns the tab.
        TabView tab = uiThreadRunner.callOnUiThread(new Callable<TabView>() {
            @Override
            public TabView call() {
                return tabManager.upsertTab(tabId, newTabParameters);
            }
        });

        TabInfoMessage response = (TabInfoMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType.TAB_INFO);
        response.setToExtensionId(message.getFromExtensionId());
        response.setConnectionId(message.getConnectionId());
        response.setTabInfo(buildTabDetails(tab));

        return response;
    }


    /**
     * Builds creation parameters from the given fields only, creates the tab on the UI thread and
     * describes the new tab.
     */
    public TabInfoMessage createTab(CreateTabMessage message) throws Exception {
        final Map<String, String> createTabParameters = new HashMap<>();
        if (message.getWindowId() != null) {
            createTabParameters.put("windowId", String.valueOf(message.getWindowId()));
        }
        if (message.getIndex() != null) {
            createTabParameters.put("index", String.valueOf(message.getIndex()));
        }
        if (message.getUrl() != null) {
            createTabParameters.put("url", message.getUrl());
        }
        if (message.isActive() != null) {
            createTabParameters.put("active", String.valueOf(message.isActive()));
        }
        if (message.isPinned() != null) {
            createTabParameters.put("pinned", String.valueOf(message.isPinned()));
        }
        if (message.getOpenerTabId() != null) {
            createTabParameters.put("openerTabId", String.valueOf(message.getOpenerTabId()));
        }

        TabView tab = uiThreadRunner.callOnUiThread(new Callable<TabView>() {
            @Override
            public TabView call() {
                return tabManager.createTab(createTabParameters);
            }
        });

        TabInfoMessage response = (TabInfoMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType.TAB_INFO);
        response.setToExtensionId(message.getFromExtensionId());
        response.setConnectionId(message.getConnectionId());
        response.setTabInfo(buildTabDetails(tab));

        return response;
    }

    /**
     * Closes the tab through the browser window, as the tab switcher does, and answers with the
     * details it had.
     */
    public TabInfoMessage removeTab(RemoveTabMessage message) throws Exception {
        // Details are captured before the close runs, so the reply describes the tab as it was.
        final Integer tabId = message.getTabId();
        TabInfoMessage response = (TabInfoMessage) buildReply(message, MessageType.TAB_INFO);
        response.setTabInfo(buildTabDetails(tabManager.getTabById(tabId)));

        // The reply is returned only after the UI thread has finished the close.
        uiThreadRunner.callOnUiThread(new Callable<Void>() {
            @Override
            public Void call() {
                ApplicationManager.getInstance().getActivity().removeTab(tabId);
                return null;
            }
        });
        return response;
    }

    /**
     * Screenshots the activity's active tab on the UI thread and answers with the image as a PNG
     * data URL.
     */
    public VisibleTabDataUrlMessage captureVisibleTab(CaptureVisibleTabMessage message) throws Exception {
        Bitmap screenshot = uiThreadRunner.callOnUiThread(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return new TabScreenshotHelper(ApplicationManager.getContext())
                        .captureScreenshot(ApplicationManager.getInstance().getActivity().getActiveTab());
            }
        });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the compressor ignores the quality value 100.
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);

        VisibleTabDataUrlMessage response =
                (VisibleTabDataUrlMessage) buildReply(message, MessageType.VISIBLE_TAB_DATA_URL);
        // NO_WRAP keeps the Base64 text on one line, as a data URL needs.
        response.setDataUrl("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        return response;
    }

    /**
     * Returns the frames that getExtensionInfo recorded for the sender's extension; the list is
     * null when none of its pages has registered.
     */
    public ExtensionMessage getExtensionViews(GetExtensionViewsMessage message) {
        ExtensionViewsMessage response = (ExtensionViewsMessage) messageFactory.create
                (MessageContext.EXTENSION_SERVICE,
                MessageType.EXTENSION_VIEWS);
        String extensionId = message.getFromExtensionId();
        response.setToExtensionId(extensionId);
        response.setConnectionId(message.getConnectionId());
        List<FrameDetails> frames = extensionViews.get(extensionId);
        response.setExtensionViews(frames);
        return response;
    }

    public void onBackgroundChromeApisComplete(BackgroundChromeApisCompleteMessage message) {
        String targetExtensionId = message.getFromExtensionId();
        // The ready signal is keyed by the sender's extension id.
        ApplicationManager.getInstance().signalChromeReady(targetExtensionId);
    }

    /**
     * Converts the request to an HttpCookie, writes it to the engine store as a header string
     * carrying the HttpOnly flag, and answers with details built from the same cookie and the
     * requested expiration date.
     */
    public CookieInfoMessage setCookie(CookiesSetMessage message) {
        String url = message.getUrl();
        HttpCookie cookie = cookieTranslator.toHttpCookie(message);
        String cookieExpression = cookieTranslator.toHeaderString(cookie, message.isHttpOnly());
        cookieManager.setCookie(url, cookieExpression);

        CookieDetails cookieDetails = cookieTranslator.toCookieInfo
                (cookie, message.getExpirationDate(), cookieManager.hashCode());

        CookieInfoMessage returnObject = (CookieInfoMessage) messageFactory.create
                (MessageContext.EXTENSION_SERVICE, MessageType.COOKIES_INFO);
        returnObject.setCookieInfo(cookieDetails);
        returnObject.setToExtensionId(message.getFromExtensionId());
        returnObject.setConnectionId(message.getConnectionId());
        return returnObject;
    }

    /**
     * Deletes the named cookie only if the engine currently returns a cookie of that name for the
     * URL; the reply always echoes the request details, whether or not anything was removed.
     */
    public CookiesRemoveResultMessage removeCookie(CookiesRemoveMessage message) {
        CookieRemoveDetails cookieDetails = message.getDetails();
        String cookieUrl =  cookieDetails.getUrl();
        String cookieName = cookieDetails.getName();

        String storedCookies = cookieManager.getCookie(cookieUrl);
        if (storedCookies != null && !storedCookies.isEmpty()) {

            List<HttpCookie> cookieList = parseCookies(storedCookies);
            if (cookieList != null && !cookieList.isEmpty()) {
                for (HttpCookie httpCookie : cookieList) {
                    if (httpCookie.getName().equals(cookieName)) {
                        // A delete expression is written once per matching entry, so a name that
                        // appears twice in the header is deleted twice with the same expression.
                        String deleteExpression = cookieTranslator.createDeleteExpression(cookieName);
                        cookieManager.setCookie(cookieUrl, deleteExpression);

                    }
                }
            }
        }

        CookiesRemoveResultMessage returnObject = (CookiesRemoveResultMessage)
                messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType
                        .COOKIES_REMOVE_RESULTS);
        returnObject.setResult(message.getDetails());
        returnObject.setToExtensionId(message.getFromExtensionId());
        returnObject.setConnectionId(message.getConnectionId());
        return returnObject;
    }

    /**
     * Lists the cookies the engine returns for one URL, applying the optional name, domain, path,
     * secure and session filters in turn; a null URL throws instead.
     */
    public CookiesGetAllResultMessage getAllCookies(CookiesGetAllMessage message) {
        List<CookieDetails> cookieDetails = new ArrayList<>();
        CookiesGetAllResultMessage returnObject = (CookiesGetAllResultMessage)
                messageFactory.create(MessageContext.EXTENSION_SERVICE, MessageType
                        .COOKIES_GET_ALL_RESULTS);
        returnObject.setToExtensionId(message.getFromExtensionId());
        returnObject.setConnectionId(message.getConnectionId());

        if (message.getUrl() != null) {
            String storedCookies = cookieManager.getCookie(message.getUrl());
            // With no stored cookies setCookies is never called, so the reply's cookie list stays
            // as the factory created it.
            if (storedCookies != null && !"".equals(storedCookies)) {

                List<HttpCookie> cookieList = parseCookies(storedCookies);
                for (HttpCookie httpCookie : cookieList) {

                    CookieDetails detail = new CookieDetails();
                    // Store id, name and value are set for every cookie; the other fields are
                    // filled only when their filter was given.
                    detail.setStoreId(cookieManager.hashCode());
                    detail.setName(httpCookie.getName());
                    detail.setValue(httpCookie.getValue());

                    if (message.getName() != null) {
                        if (!message.getName().equals(httpCookie.getName())) {
                            continue;
                        }
                        detail.setName(httpCookie.getName());
                    }

                    // A Cookie header names no domain, so a domain filter can only leave out the
                    // cookies whose domain is known.
                    if (message.getDomain() != null && httpCookie.getDomain() != null) {
                        // The test is a substring check on the requested domain, e.g. a requested
                        // a.b.c keeps a cookie whose domain is b.c.
                        if (!message.getDomain().contains(httpCookie.getDomain())) {
                            continue;
                        }
                        detail.setDomain(httpCookie.getDomain());
                    }

                    if (message.getPath() != null) {
                        if (!message.getPath().equals(httpCookie.getPath())) {
                            continue;
                        }
                        detail.setPath(httpCookie.getPath());
                    }

                    if (message.isSecure() != null) {
                        if (message.isSecure() != httpCookie.getSecure()) {
                            continue;
                        }
                        detail.setSecure(httpCookie.getSecure());
                    }

                    if (message.isSession() != null) {
                        boolean isSession = false;
                        // A cookie parsed without Max-Age or Expires keeps HttpCookie's default
                        // max age of -1 and so counts as a session cookie here.
                        if (httpCookie.getMaxAge() == -1) {
                            isSession = true;
                        }

                        if (message.isSession() != isSession) {
                            continue;
                        }
                        detail.setSession(isSession);
                        if (!isSession) {
                            // A non-session cookie reports its max age in seconds as the
                            // expiration value.
                            detail.setExpirationDate(httpCookie.getMaxAge());
                        }
                    }

                    cookieDetails.add(detail);

                }

                returnObject.setCookies(cookieDetails);
            }
        } else {
            // Not implemented
            throw new RuntimeException("Currently, we do not expose all cookies in the cookie store " +
                    "inside Chromium to Android, we will need to expose GetAllCookiesAsync over the JNI " +
                    "bridge to do this");
        }

        return returnObject;
    }

    /**
     * The engine answers a Cookie header ("a=1; b=2"); HttpCookie.parse reads one cookie a call.
     */
    private List<HttpCookie> parseCookies(String storedCookies) {
        List<HttpCookie> cookieList = new ArrayList<>();
        // Example: "a=1; b=2" splits into "a=1" and " b=2", each trimmed before parsing, giving
        // two cookies.
        for (String cookie : storedCookies.split(";")) {
            cookieList.addAll(HttpCookie.parse(cookie.trim()));
        }
        return cookieList;
    }

    /**
     * Writes downloaded data only when write permission is held and a file name is given; each
     * outcome shows its own toast, and the write itself is left to a FileWriteTask.
     */
    public void downloadFile(DownloadDataMessage downloadDataMessage) {
        Context context = ApplicationManager.getContext();
        if (DownloadUtils.hasWritePermission(context)) {
            String fileName = downloadDataMessage.getFileName();
            if (fileName == null) {
                DownloadUtils.showToast(uiThreadRunner, context,
                        context.getString(R.string.download_missing_filename_toast));
            } else {
                DownloadUtils.showToast(uiThreadRunner, context,
                        context.getString(R.string.download_file_toast) + fileName);
                FileWriteTask task = new FileWriteTask(downloadDataMessage, context,
                        uiThreadRunner);
                task.execute();
            }
        } else {
            DownloadUtils.showToast(uiThreadRunner, context,
                    context.getString(R.string.download_missing_write_permission_toast));
        }
    }


    /**
     * Maps SYNC and LOCAL to their backends and anything else to null, which callers turn into an
     * error reply; a null area throws NullPointerException at the switch.
     */
    private ExtensionStorage getStorageArea(StorageArea area) {
        ExtensionStorage storageBackend = null;

        switch (area) {
            case SYNC:
                storageBackend = syncStorage;
                break;
            case LOCAL:
                storageBackend = localStorage;
                break;
        }

        return storageBackend;
    }

    /**
     * Creates an empty reply of the given type, addressed back to the request's extension and
     * connection.
     */
    private ExtensionMessage buildReply(ExtensionMessage request, MessageType type) {
        ExtensionMessage response = messageFactory.create(MessageContext.EXTENSION_SERVICE, type);
        response.setToExtensionId(request.getFromExtensionId());
        response.setConnectionId(request.getConnectionId());
        return response;
    }

    /**
     * Records one key's change as {oldValue, newValue}; org.json drops null values from put, so a
     * new key shows only newValue and a removed key only oldValue.
     */
    private void putChange(JSONObject changes, String key, String oldValue, String newValue)
            throws JSONException {
        changes.put(key, new JSONObject().put("oldValue", oldValue).put("newValue", newValue));
    }

    /**
     * Sends storage changed to the extension's pages: the routers post it to its background
     * pages and to every frame.
     */
    private void sendStorageChanged(String extensionId, StorageArea area, JSONObject changes) {
        // An empty change set sends nothing; the area name is the enum's string form.
        if (changes.length() > 0) {
            StorageChangedMessage changed = (StorageChangedMessage) messageFactory.create(
                    MessageContext.EXTENSION_SERVICE, MessageType.STORAGE_CHANGED);
            changed.setToExtensionId(extensionId);
            changed.setAreaName(area.toString());
            changed.setChanges(changes);
            messageSender.forward(changed);
        }
    }

    /**
     * The error name is the request type's string with "Error" appended, e.g. type X gives XError,
     * and the text names the area.
     */
    private ErrorMessage buildStorageError(ExtensionMessage originalMessage, StorageArea area) {
        ErrorMessage response;
        response = (ErrorMessage) messageFactory.create(MessageContext.EXTENSION_SERVICE,
                MessageType.ERROR);
        response.setName(originalMessage.getType().toString() + "Error");
        response.setErrorMessage("Could not access storage of type [" + area.toString() + "]");
        response.setToExtensionId(originalMessage.getFromExtensionId());
        response.setConnectionId(originalMessage.getConnectionId());
        return response;
    }

      /**
       * All tab getters run on the UI thread while the caller blocks; a tab counts as active,
       * highlighted and selected when its own flag says so or when it is the tab manager's active
       * tab.
       */
      private TabDetails buildTabDetails(final TabView tab) throws Exception {
       return uiThreadRunner.callOnUiThread(new Callable<TabDetails>() {
          @Override
          public TabDetails call() {
              TabDetails details = new TabDetails();
              details.setTitle(tab.getTitle());
              details.setHeight(tab.getHeight());
              details.setWidth(tab.getWidth());
              details.setUrl(tab.getUrl());
              details.setId(tab.getTabId());
              details.setStatus(tab.getStatus());
              details.setOpenerTabId(tab.getOpenerTabId());
              details.setFavIconUrl(tab.getFavIconUrl());
              details.setIndex(tab.getIndex());
              details.setSessionId(tab.getSessionId());
              details.setPinned(tab.isPinned());
              details.setIncognito(tab.isIncognito());
              details.setActive(tab.isActive() || tab == tabManager.getActiveTab());
              details.setHighlighted(tab.isHighlighted() || tab == tabManager.getActiveTab());
              details.setSelected(tab.isSelected() || tab == tabManager.getActiveTab());
              return details;
          }
        });
    }


    /**
     * Asks every extension's background page to log out of its session.
     */
    public void logoutAllSessions() {
        // Ids come from getExtensionIds, so only extensions in the registry are asked.
        for (String extensionId : getExtensionIds()) {
            TabView tabView = extensionRegistry.getBackgroundPage(extensionId);
            // An extension without a background page has no session to end.
            if (tabView == null) {
                continue;
            }
            // The script checks that sessionController.logout exists before calling it with
            // "Manual" and true; the null callback means no result is awaited.
            tabView.evaluateJavascript(
                "if (sessionController.logout) { sessionController.logout(\"Manual\", true); }",
                null
            );
        }
    }
}
