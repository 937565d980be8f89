/*
 * Connects an ExtensionBridge to a MessageRouter. The constructor registers the handler for a
 * fixed table of message types and sender contexts. The router then calls handle, which casts each
 * message to the class that matches its type, calls the matching delegate method, and returns that
 * method's reply. The router and delegate are shared by every call on an instance. forward sends
 * messages out through the same router, so handlers registered elsewhere can be reached from this
 * handler.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messages.BackgroundChromeApisCompleteMessage;
import net.cyvolor.iam.extension.emulation.messages.CaptureVisibleTabMessage;
import net.cyvolor.iam.extension.emulation.messages.ClearStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.GetAcceptedLanguagesMessage;
import net.cyvolor.iam.extension.emulation.messages.GetExtensionViewsMessage;
import net.cyvolor.iam.extension.emulation.messages.GetStorageBytesInUseMessage;
import net.cyvolor.iam.extension.emulation.messages.GetStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.GetTabInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.QueryTabMessage;
import net.cyvolor.iam.extension.emulation.messages.RegisterExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.RegisterFrameMessage;
import net.cyvolor.iam.extension.emulation.messages.RemoveStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.RemoveTabMessage;
import net.cyvolor.iam.extension.emulation.messages.SetStorageMessage;
import net.cyvolor.iam.extension.emulation.messages.UpdateTabMessage;
import net.cyvolor.iam.extension.emulation.messages.CreateTabMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesGetAllMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesRemoveMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesSetMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.download.DownloadDataMessage;
import net.cyvolor.iam.extension.emulation.messaging.HandlerRegistration;
import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messaging.MessageHandler;
import net.cyvolor.iam.extension.emulation.messaging.MessageRouter;

/**
 * Handler for messages that are delegated from a client's bridge via the MessageRouter.
 */
public class ExtensionMessageHandler implements MessageHandler {

  /**
   * Log tag used only by forward when a dispatch fails.
   */
  private static final String TAG = ExtensionMessageHandler.class.getSimpleName();
  /**
   * The same router receives this handler's registration and carries forward's dispatches. A
   * forwarded message whose type and sender match an entry in the table below is delivered back to
   * this handler's handle as well.
   */
  private final MessageRouter router;
  private final ExtensionBridge delegate;

  /**
   * Construct a new instance of a client bridge message handler that will
   * delegate the actual Chrome API calls to the given <code>ExtensionBridge</code>
   * delegate.  Constructing the handler registers it with the given
   * message router.
   *
   * @param router the message router to dispatch messages to
   * @param delegate the delegate to actually invoke Chrome API calls upon
   */
  public ExtensionMessageHandler(final MessageRouter router,
      final ExtensionBridge delegate) {
    // Both fields are assigned before registration, so a dispatch that reaches handle through the
    // router finds the delegate already set.
    this.router = router;
    this.delegate = delegate;

    // Each construction registers again. Two instances on the same router both run for a matching
    // message, and dispatch returns only the result of the last one registered.
    router.register(this, registrations);
  }

  /**
   * The routing table. Each entry names a message type and the sender contexts whose messages of
   * that type the router delivers to handle. For example, GET_TAB_INFO from FOREGROUND_BRIDGE or
   * BACKGROUND_BRIDGE reaches handle, while QUERY_TAB from FOREGROUND_BRIDGE finds no handler from
   * this class. Because the table is static, it is built when the class is initialised, before any
   * constructor reads it.
   */
  private static final Collection<HandlerRegistration> registrations =
      new ArrayList<HandlerRegistration>() {{
        // Only foreground senders are registered for REGISTER_FRAME, which matches the sender
        // check inside handle.
        this.add(new HandlerRegistration(MessageType.REGISTER_FRAME,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.GET_ACCEPTED_LANGUAGES,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.GET_TAB_INFO,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        // REGISTER_EXTENSION and BACKGROUND_CHROME_APIS_COMPLETE are accepted only from the
        // background bridge.
        this.add(new HandlerRegistration(MessageType.REGISTER_EXTENSION,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.BACKGROUND_CHROME_APIS_COMPLETE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.GET_STORAGE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.GET_STORAGE_BYTES_IN_USE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.SET_STORAGE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.REMOVE_STORAGE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.CLEAR_STORAGE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.QUERY_TAB,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.UPDATE_TAB,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.CREATE_TAB,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.REMOVE_TAB,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.CAPTURE_VISIBLE_TAB,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.GET_EXTENSION_VIEWS,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.COOKIES_SET,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.COOKIES_GET_ALL,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        this.add(new HandlerRegistration(MessageType.COOKIES_REMOVE,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
              this.add(MessageContext.BACKGROUND_BRIDGE);
            }}));
        // DOWNLOAD_DATA is accepted only from the foreground bridge, and handle returns null for
        // it.
        this.add(new HandlerRegistration(MessageType.DOWNLOAD_DATA,
            new ArrayList<MessageContext>() {{
              this.add(MessageContext.FOREGROUND_BRIDGE);
            }}));
        }};

  /**
   * Attempts to forward a message to some other message handler managed by the
   * internal <code>MessageRouter</code>.  Any exceptions being thrown from the
   * downstream dispatcher is caught, logged, and otherwise ignored.
   *
   * @param message the message to forward
   */
  public void forward(final ExtensionMessage message) {
    // Catches every Throwable, Errors included, and discards whatever reply dispatch returns, so a
    // caller of forward never sees a failure or a response.
    try {
      router.dispatch(message);
    } catch (final Throwable exception) {
      Log.e(TAG, "Problem sending message to some other registered message handler",
          exception);
    }
  }

  /**
   * Maps a routed message to one delegate call by its type. Each case casts to the concrete
   * message class for that type; if an object of another class carries that type, the
   * ClassCastException propagates to the caller of dispatch.
   */
  @Override
  public ExtensionMessage handle(final ExtensionMessage message) throws Exception {
    // Starts as null, so every case that does not assign a value returns null.
    ExtensionMessage result = null;

    switch (message.getType()) {
      case REGISTER_FRAME: {
        final RegisterFrameMessage registerFrameMessage = (RegisterFrameMessage) message;
        // The cast happens before this check, so a message of the wrong class throws whatever its
        // sender. Messages arriving through the router always come from the foreground bridge
        // because of the registration. A direct call with another sender returns null without
        // calling the delegate.
        if (MessageContext.FOREGROUND_BRIDGE == message.getSender()) {
          result = delegate.buildFrameInfo(registerFrameMessage);
        }
        break;
      }

      // Unlike REGISTER_FRAME, there is no sender check here; only the registration limits this
      // type to the background bridge.
      case REGISTER_EXTENSION: {
        final RegisterExtensionMessage registerExtensionMessage =
            (RegisterExtensionMessage) message;
        result = delegate.getExtensionInfo(registerExtensionMessage);
        break;
      }

      case BACKGROUND_CHROME_APIS_COMPLETE: {
        final BackgroundChromeApisCompleteMessage backgroundChromeApisCompleteMessage =
            (BackgroundChromeApisCompleteMessage) message;
        // onBackgroundChromeApisComplete produces no response, so this case returns null.
        delegate.onBackgroundChromeApisComplete(backgroundChromeApisCompleteMessage);
        break;
      }

      // The storage cases accept both bridges by registration and do not check the sender, so
      // foreground and background calls reach the same delegate methods.
      case GET_STORAGE: {
        final GetStorageMessage getStorageMessage = (GetStorageMessage) message;
        result = delegate.getStorageValues(getStorageMessage);
        break;
      }

      case SET_STORAGE: {
        final SetStorageMessage setStorageMessage = (SetStorageMessage) message;
        result = delegate.setStorageValues(setStorageMessage);
        break;
      }

      case GET_ACCEPTED_LANGUAGES: {
        result = delegate.getAcceptedLanguages((GetAcceptedLanguagesMessage) message);
        break;
      }

      case REMOVE_STORAGE: {
        result = delegate.removeStorageValues((RemoveStorageMessage) message);
        break;
      }

      case CLEAR_STORAGE: {
        result = delegate.clearStorage((ClearStorageMessage) message);
        break;
      }

      case GET_STORAGE_BYTES_IN_USE: {
        result = delegate.getStorageBytesInUse((GetStorageBytesInUseMessage) message);
        break;
      }

      case GET_TAB_INFO: {
        final GetTabInfoMessage getTabInfoMessage = (GetTabInfoMessage) message;
        result = delegate.getTabInfo(getTabInfoMessage);
        break;
      }

      // The tab operations here, and the capture and extension-view cases below, are registered
      // for the background bridge only. handle itself applies no sender check, so a direct call
      // from another context still reaches the delegate.
      case QUERY_TAB: {
        final QueryTabMessage queryTabMessage = (QueryTabMessage) message;
        result = delegate.queryTabs(queryTabMessage);
        break;
      }

      case UPDATE_TAB: {
        final UpdateTabMessage updateTabMessage = (UpdateTabMessage) message;
        result = delegate.updateTab(updateTabMessage);
        break;
      }

      case CREATE_TAB: {
        final CreateTabMessage createTabMessage = (CreateTabMessage) message;
        result = delegate.createTab(createTabMessage);
        break;
      }

      case REMOVE_TAB: {
        result = delegate.removeTab((RemoveTabMessage) message);
        break;
      }

      case CAPTURE_VISIBLE_TAB: {
        result = delegate.captureVisibleTab((CaptureVisibleTabMessage) message);
        break;
      }

      case GET_EXTENSION_VIEWS: {
        final GetExtensionViewsMessage getExtensionViewsMessage = (GetExtensionViewsMessage) message;
        result = delegate.getExtensionViews(getExtensionViewsMessage);
        break;
      }

      // The cookie cases are registered for both bridges and pass each reply from the delegate
      // through unchanged.
      case COOKIES_SET: {
        final CookiesSetMessage cookiesSetMessage = (CookiesSetMessage) message;
        result = delegate.setCookie(cookiesSetMessage);
        break;
      }

      case COOKIES_GET_ALL: {
        final CookiesGetAllMessage cookiesGetAllMessage = (CookiesGetAllMessage) message;
        result = delegate.getAllCookies(cookiesGetAllMessage);
        break;
      }

      case COOKIES_REMOVE: {
        final CookiesRemoveMessage cookiesRemoveMessage =
            (CookiesRemoveMessage) message;
        result =
            delegate.removeCookie(cookiesRemoveMessage);
        break;
      }

      case DOWNLOAD_DATA: {
        final DownloadDataMessage downloadDataMessage = (DownloadDataMessage) message;
        // The delegate call is made for its effect only, and result is not assigned, so this case
        // returns null.
        delegate.downloadFile(downloadDataMessage);
        break;
      }

      // Every type in the routing table has its own case above. The default is therefore reached
      // only by a direct call with an unregistered type, which returns null. A new entry in the
      // table needs a matching case here, or it silently yields null.
      default:
        break;
    }

    // The router keeps only the last handler's return value. If another handler is registered
    // after this one for the same type and sender, that handler's reply replaces this result.
    return result;
  }
}
