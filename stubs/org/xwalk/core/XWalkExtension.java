// Stand-in for Crosswalk's org.xwalk.core.XWalkExtension (the web engine is not served by any registry).
// No JavaScript runs here: the page side (a test, or the start example) opens instances, reads what Java
// posts with nextMessage() and talks to Java by calling onMessage/onSyncMessage itself.
package org.xwalk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class XWalkExtension {
    // Every extension ever created stays registered, as in the engine (strong references).
    private static final List<XWalkExtension> EXTENSIONS = new ArrayList<>();
    private static final AtomicInteger NEXT_INSTANCE_ID = new AtomicInteger();

    private final String name;
    private final String jsApi;
    private final Map<Integer, BlockingQueue<String>> instances = new ConcurrentHashMap<>();

    public XWalkExtension(String name, String jsApi) {
        this.name = name;
        this.jsApi = jsApi;
        synchronized (EXTENSIONS) {
            EXTENSIONS.add(this);
        }
    }

    public abstract void onMessage(int instanceId, String message);

    public abstract String onSyncMessage(int instanceId, String message);

    public void postMessage(int instanceId, String message) {
        if (message == null) {
            Log.w("XWalkExtension", name + ": dropped a null message");
            return;
        }
        queue(instanceId).add(message);
    }

    public void broadcastMessage(String message) {
        if (message == null) {
            Log.w("XWalkExtension", name + ": dropped a null broadcast");
            return;
        }
        for (BlockingQueue<String> queue : instances.values()) {
            queue.add(message);
        }
    }

    // ---- page side ----

    /** The most recently created extension with this name, or null. */
    public static XWalkExtension find(String name) {
        synchronized (EXTENSIONS) {
            for (int i = EXTENSIONS.size() - 1; i >= 0; i--) {
                if (EXTENSIONS.get(i).name.equals(name)) {
                    return EXTENSIONS.get(i);
                }
            }
        }
        return null;
    }

    public String getJsApi() {
        return jsApi;
    }

    /** Opens a new page context of this extension and returns its instance id. */
    public int openInstance() {
        int id = NEXT_INSTANCE_ID.incrementAndGet();
        queue(id);
        return id;
    }

    /** The next text posted to this instance, or null after the timeout. */
    public String nextMessage(int instanceId, long timeoutMillis) {
        try {
            return queue(instanceId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private BlockingQueue<String> queue(int instanceId) {
        return instances.computeIfAbsent(instanceId, id -> new LinkedBlockingQueue<>());
    }
}
