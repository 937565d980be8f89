/*
 * Turns message names into typed ExtensionMessage objects, either from received JSON through parse
 * or fresh for sending through create. Both paths meet in build, which picks a class by
 * MessageType and then sets the given context as the sender. Request and event types wrap the
 * supplied JSON. Reply types are built empty by their no-argument constructors and ignore the
 * JSON. A received message whose type has no case gets an error reply instead of an exception.
 */
package net.cyvolor.iam.extension.emulation.messages;

import net.cyvolor.iam.extension.emulation.messages.cookies.CookieInfoMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesGetAllMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesGetAllResultMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesRemoveMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesRemoveResultMessage;
import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesSetMessage;
import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messaging.messages.download.DownloadDataMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.ExtensionInstalledMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.InstallExtensionRequest;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.SetTrustedDomainsRequest;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.TrustedDomainDetailsRequest;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.TrustedDomainDetailsResponse;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.TrustedDomainsSetResponse;
import net.cyvolor.iam.extension.emulation.messaging.messages.webnavigation.DomContentLoadedEvent;
import net.cyvolor.iam.extension.emulation.messaging.messages.webnavigation.WebNavigationCommittedEvent;
import net.cyvolor.iam.extension.emulation.messaging.messages.webnavigation.WebNavigationCompletedEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory
{
	/**
	 * Parses an extension message from its JSON representation
	 * @param context The context the message belongs to
	 * @param json The JSON representation of the message to parse
	 * @return The parsed extension message
	 * @throws JSONException The message has no name
	 */
	public ExtensionMessage parse(MessageContext context, JSONObject json) throws JSONException
	{
		// A missing name makes getString throw JSONException, which propagates out of parse.
		String messageName = json.getString("name");
		MessageType type = MessageType.fromWireName(messageName);

		return build(type, json, context);
	}

	/**
	 * Passes null as the JSON. Reply types built with no-argument constructors start from their
	 * own empty object with the name already set from the type.
	 */
	public ExtensionMessage create(MessageContext context, MessageType type)
	{
		return build(type, null, context);
	}

	/**
	 * Builds a new message on every call. The context is attached after construction because the
	 * constructors take only JSON.
	 */
	private ExtensionMessage build(MessageType type, JSONObject json, MessageContext context)
	{
		ExtensionMessage message;

		switch (type)
		{
		case REGISTER_FRAME:
			message = new RegisterFrameMessage(json);
			break;
		// Reply types such as this one ignore json and start from an empty object whose name is
		// set from the type.
		case FRAME_INFO:
			message = new FrameInfoMessage();
			break;
		case GET_ACCEPTED_LANGUAGES:
			message = new GetAcceptedLanguagesMessage(json);
			break;
		case ACCEPTED_LANGUAGES:
			message = new AcceptedLanguagesMessage();
			break;
		case CONNECT:
			message = new ConnectMessage(json);
			break;
		case CONNECT_EXTERNAL:
			message = new ConnectExternalMessage(json);
			break;
		case GET_TAB_INFO:
			message = new GetTabInfoMessage(json);
			break;
		case TAB_INFO:
			message = new TabInfoMessage();
			break;
		case DISCONNECT:
			message = new DisconnectMessage(json);
			break;
		case MESSAGE:
			message = new PortMessage(json);
			break;
		case REQUEST:
			message = new RequestMessage(json);
			break;
		case RESPONSE:
			message = new ResponseMessage(json);
			break;
		// ERROR goes both ways. With JSON it keeps the received body; without JSON, as from
		// create, it starts empty with the ERROR name.
		case ERROR:
			message = json != null ? new ErrorMessage(json) : new ErrorMessage();
			break;
		case CREATE_TAB:
			message = new CreateTabMessage(json);
			break;
		case REMOVE_TAB:
			message = new RemoveTabMessage(json);
			break;
		case CAPTURE_VISIBLE_TAB:
			message = new CaptureVisibleTabMessage(json);
			break;
		case UPDATE_TAB:
			message = new UpdateTabMessage(json);
			break;
		case QUERY_TAB_RESULT:
			message = new QueryTabResultMessage();
			break;
		case VISIBLE_TAB_DATA_URL:
			message = new VisibleTabDataUrlMessage();
			break;
		case QUERY_TAB:
			message = new QueryTabMessage(json);
			break;
		// The trusted-domain, web-navigation, cookie and download classes follow the same split:
		// request and event types take json, while result and response types are built empty.
		case TRUSTED_DOMAIN_GET_TRUSTED_DOMAIN_DETAILS:
			message = new TrustedDomainDetailsRequest(json);
			break;
		case TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS:
			message = new TrustedDomainDetailsResponse();
			break;
		case TRUSTED_DOMAIN_SET_TRUSTED_DOMAINS:
			message = new SetTrustedDomainsRequest(json);
			break;
		case TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET:
			message = new TrustedDomainsSetResponse();
			break;
		case TRUSTED_DOMAIN_INSTALL_EXTENSION:
			message = new InstallExtensionRequest(json);
			break;
		case TRUSTED_DOMAIN_EXTENSION_INSTALLED:
			message = new ExtensionInstalledMessage();
			break;
		case REGISTER_EXTENSION:
			message = new RegisterExtensionMessage(json);
			break;
		case EXTENSION_INFO:
			message = new ExtensionInfoMessage();
			break;
		// GET_STORAGE, GET_STORAGE_BYTES_IN_USE, REMOVE_STORAGE and CLEAR_STORAGE all read
		// storageRequestJson through GetStorageMessage. SET_STORAGE reads its own
		// setStorageRequestJson.
		case GET_STORAGE:
			message = new GetStorageMessage(json);
			break;
		case STORAGE:
			message = new StorageMessage();
			break;
		case GET_STORAGE_BYTES_IN_USE:
			message = new GetStorageBytesInUseMessage(json);
			break;
		case STORAGE_BYTES_IN_USE:
			message = new StorageBytesInUseMessage();
			break;
		case SET_STORAGE:
			message = new SetStorageMessage(json);
			break;
		case STORAGE_SET:
			message = new StorageSetMessage();
			break;
		case REMOVE_STORAGE:
			message = new RemoveStorageMessage(json);
			break;
		case STORAGE_REMOVED:
			message = new StorageRemovedMessage();
			break;
		case CLEAR_STORAGE:
			message = new ClearStorageMessage(json);
			break;
		case STORAGE_CLEARED:
			message = new StorageClearedMessage();
			break;
		case STORAGE_CHANGED:
			message = new StorageChangedMessage();
			break;
		case GET_EXTENSION_VIEWS:
			message = new GetExtensionViewsMessage(json);
			break;
		case EXTENSION_VIEWS:
			message = new ExtensionViewsMessage();
			break;
		case WEB_NAVIGATION_ON_DOM_CONTENT_LOADED:
			message = new DomContentLoadedEvent(json);
			break;
		case WEB_NAVIGATION_ON_COMPLETED:
			message = new WebNavigationCompletedEvent(json);
			break;
		case WEB_NAVIGATION_ON_COMMITTED:
			message = new WebNavigationCommittedEvent(json);
			break;
		case COOKIES_SET:
			message = new CookiesSetMessage(json);
			break;
		case COOKIES_INFO:
			message = new CookieInfoMessage();
			break;
		case COOKIES_GET_ALL:
			message = new CookiesGetAllMessage(json);
			break;
		case COOKIES_GET_ALL_RESULTS:
			message = new CookiesGetAllResultMessage();
			break;
		case COOKIES_REMOVE:
			message = new CookiesRemoveMessage(json);
			break;
		case COOKIES_REMOVE_RESULTS:
			message = new CookiesRemoveResultMessage();
			break;
		case BACKGROUND_CHROME_APIS_COMPLETE:
			message = new BackgroundChromeApisCompleteMessage(json);
			break;
		case DOWNLOAD_DATA:
			message = new DownloadDataMessage(json);
			break;
		// Any type without a case becomes an ERROR message addressed back to the sender. Its name
		// is the type text plus Error, so a type printing as Foo yields FooError. It reuses the
		// incoming connection id and takes its reply addresses from the received json.
		default:
			message = new ErrorMessage();
			// setName is protected but reachable from this package. It overwrites the ERROR name
			// that the constructor wrote.
			message.setName(type.toString() + "Error");
			// optString yields an empty string rather than throwing when fromExtensionId or
			// connectionId is absent.
			message.setToExtensionId(json.optString("fromExtensionId"));
			message.setConnectionId(json.optString("connectionId"));
			((ErrorMessage)message).setErrorMessage("Message factory not defined for message [" + type.toString() + "]");
			break;
		}
		// Every branch above assigns message, so the sender is set on each result, including the
		// fallback error reply.
		if (message != null)
		{
			// store a reference to the MessageContext of the message
			message.setSender(context);
		}
		return message;
	}
}
