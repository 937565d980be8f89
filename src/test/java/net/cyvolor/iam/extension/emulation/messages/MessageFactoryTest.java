/*
 * Tests MessageFactory.parse. It turns a JSON body and a bridge context into a typed
 * ExtensionMessage that keeps the sender context, the type and the fields, and returns the given
 * body object as its JSON. For a message name without a factory it returns an ErrorMessage
 * addressed back to the sender. An updateTab message without a tab id or properties must parse
 * with a null tab id.
 */
package net.cyvolor.iam.extension.emulation.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {
    private final MessageFactory factory = new MessageFactory();

    @Test
    public void parsedMessagesKeepTheirContextTypeAndBody() throws Exception {
        // org.json accepts the unquoted keys and single quotes here. The storage request is a JSON
        // string nested inside the body, from which the sync area is read.
        ExtensionMessage storage = factory.parse(MessageContext.FOREGROUND_BRIDGE, new JSONObject(
                "{name:'clearStorage',fromExtensionId:'x',storageRequestJson:\"{type:'sync'}\"}"));
        assertEquals(MessageContext.FOREGROUND_BRIDGE, storage.getSender());
        assertEquals(MessageType.CLEAR_STORAGE, storage.getType());
        assertEquals(StorageArea.SYNC, ((ClearStorageMessage) storage).getArea());

        JSONObject body = new JSONObject("{name:'error',toExtensionId:'x',connectionId:'c',errorMessage:'boom'}");
        ExtensionMessage error = factory.parse(MessageContext.BACKGROUND_BRIDGE, body);
        assertEquals(MessageType.ERROR, error.getType());
        assertEquals(MessageContext.BACKGROUND_BRIDGE, error.getSender());
        assertEquals("x", error.getToExtensionId());
        // The error message hands back the very body object it was parsed from, not a rebuilt
        // copy.
        assertSame(body, error.toJson());

        // insertCSS has no factory, so the reply's name gets "Error" appended, and fromExtensionId
        // becomes toExtensionId with the connection id kept. The key order in the expected string
        // is part of the check.
        ExtensionMessage noClass = factory.parse(MessageContext.TRUSTED_DOMAIN_BRIDGE,
                new JSONObject("{name:'insertCSS',fromExtensionId:'x',connectionId:'c'}"));
        assertTrue(noClass instanceof ErrorMessage);
        assertEquals(MessageContext.TRUSTED_DOMAIN_BRIDGE, noClass.getSender());
        assertEquals("{\"name\":\"insertCSSError\",\"toExtensionId\":\"x\",\"connectionId\":\"c\","
                + "\"errorMessage\":\"Message factory not defined for message [insertCSS]\"}", noClass.toJson().toString());
    }

    @Test
    public void updateTabWithoutTabIdOrPropertiesHasNoTabId() throws Exception {
        // Parsing must not fail on the missing fields; getTabId just returns null.
        assertNull(factory.parse(MessageContext.BACKGROUND_BRIDGE, new JSONObject("{name:'updateTab'}")).getTabId());
    }
}
