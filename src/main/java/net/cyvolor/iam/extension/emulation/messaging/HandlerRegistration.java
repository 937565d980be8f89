package net.cyvolor.iam.extension.emulation.messaging;

import java.util.ArrayList;
import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messages.MessageType;

/**
 * Encapsulates an association between a given message type and the individual
 * source bridges that are capable of sending it.
 */
public class HandlerRegistration {

  private final MessageType type;
  private final Collection<MessageContext> contexts;

  /**
   * Constructs a new instance of a handler registration instance with the given
   * <code>MessageType</code> type and the collection of given
   * <code>MessageContext</code>s that are handled.
   *
   * @param type the type to register for
   * @param contexts the contexts to be registered for
   */
  public HandlerRegistration(final MessageType type,
                             final Collection<MessageContext> contexts) {
    this.type = type;
    // Copying the contexts means later changes to the caller's collection do not alter this
    // registration.
    this.contexts = new ArrayList<MessageContext>(contexts);
  }

  /**
   * Returns the type that this object was registered for.
   *
   * @return the type
   */
  public MessageType getType() {
    return type;
  }

  /**
   * Returns the collection of contexts that this object is registered for the
   * corresponding type.
   *
   * @return the local contexts for which the type was registered
   */
  public Collection<MessageContext> getContexts() {
    // The returned list is the internal one, so changes made through it alter this registration.
    return contexts;
  }
}
