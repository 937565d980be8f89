/*
 * Holds its own copy of an injected collection of objects, so later changes to the source
 * collection are not seen here.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.config;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

public class ObjectCollection {

    private final Collection<Object> items;

    @Inject
    public ObjectCollection(Collection<Object> items) {
        this.items = new ArrayList<>(items);
    }
}
