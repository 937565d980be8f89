package net.cyvolor.iam.extension.emulation.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

/**
 * Provides a mechanism for client bridges to register their message handlers
 * and for upstream components to invoke downstream logic on an arbitrary
 * extension message.  This allows different clients to implement custom message
 * handling logic while cooperatively sharing extension messages.
 */
public class MessageRouter {

  /**
   * Keyed by message type, then by sender context; each leaf list holds handlers in registration
   * order.
   */
  private ConcurrentHashMap<MessageType, ConcurrentHashMap<MessageContext, Collection<MessageHandler>>>
      handlersByType =
      new ConcurrentHashMap<MessageType, ConcurrentHashMap<MessageContext, Collection<MessageHandler>>>();

  /**
   * Registers a message handler with the internal dispatching logic to receive given
   * message types.  Once registered, a message handler will be delegated any matching messages
   * from all dispatching sources.
   *
   * @param handler the handler responsible for meaningfully processing messages
   * @param registrations the message type handler registrations
   */
  public void register(final MessageHandler handler,
                       final Collection<HandlerRegistration> registrations) {
    for (final HandlerRegistration registration : registrations) {

      // The initial capacity is twice the context count, so two contexts give 4.
      ConcurrentHashMap<MessageContext,
          Collection<MessageHandler>> typeMap = new ConcurrentHashMap<MessageContext,
          Collection<MessageHandler>>(registration.getContexts().size() << 1);
      // putIfAbsent keeps concurrent registrations of the same type from replacing each other's
      // maps; the freshly built map is dropped if another one won.
      final ConcurrentHashMap<MessageContext, Collection<MessageHandler>> previous =
          this.handlersByType.putIfAbsent(registration.getType(), typeMap);
      if (previous != null) {
        typeMap = previous;
      }

      for (final MessageContext context : registration.getContexts()) {
        // The handler lists are copy-on-write, so adds and iteration may overlap; the same
        // handler may be added twice.
        Collection<MessageHandler> handlers = new CopyOnWriteArrayList<MessageHandler>();
        final Collection<MessageHandler> previousHandlers = typeMap.putIfAbsent(context, handlers);
        if (previousHandlers != null) {
          handlers = previousHandlers;
        }

        // Registering a handler twice for the same type and context means it is called twice per
        // dispatch.
        handlers.add(handler);
      }
    }
  }

  /**
   * Dispatches a given message to the set of registered message handlers that are registered
   * to receive messages of the given type from the given sender.
   *
   * @param message the message to dispatch
   * @return a response message from the dispatch operation
   * @throws Exception for problems in handling the message
   */
  public ExtensionMessage dispatch(final ExtensionMessage message) throws Exception {
    ExtensionMessage result = null;

    final ConcurrentHashMap<MessageContext, Collection<MessageHandler>> typeMap =
        this.handlersByType.get(message.getType());
    if (typeMap != null) {
      final Collection<MessageHandler> handlers = typeMap.get(message.getSender());

      if (handlers != null) {
        // Iterating over a copy keeps handlers registered during dispatch out of this round.
        for (final MessageHandler handler : new ArrayList<MessageHandler>(handlers)) {
          // Every matching handler runs, but only the last handler's return value is kept, even if
          // it is null; an exception stops the remaining handlers.
          result = handler.handle(message);
        }
      }
    }

    // Null when nothing is registered for this type and sender.
    return result;
  }
}
