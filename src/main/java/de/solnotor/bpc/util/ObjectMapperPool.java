/*
 * A singleton pool of ObjectMappers, kept in one lock-free queue shared by all threads.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Hands out ObjectMappers for reuse; a mapper is taken and given back with {@link #restore}.
 */
public final class ObjectMapperPool {

    private static final ObjectMapperPool INSTANCE = new ObjectMapperPool();

    private final ConcurrentLinkedQueue<ObjectMapper> mappers = new ConcurrentLinkedQueue<>();

    private ObjectMapperPool() {
    }

    public static ObjectMapperPool getInstance() {
        return INSTANCE;
    }

    public ObjectMapper take() {
        // An empty pool creates a new mapper instead of waiting. Mappers created here join the
        // pool only once they are restored.
        ObjectMapper mapper = mappers.poll();
        return mapper != null ? mapper : new ObjectMapper();
    }

    public void restore(ObjectMapper mapper) {
        // Nothing is checked on return: a reconfigured mapper is handed out as it is. A null
        // mapper makes offer throw NullPointerException.
        mappers.offer(mapper);
    }
}
