package com.zenvetra.nixsensor_lib;

/**
 * LimitedQueue<E>
 *
 * The name NixDevice uses for a BoundedQueue: adding to a full queue drops the oldest item
 */
public class LimitedQueue<E> extends BoundedQueue<E>
{
    public LimitedQueue(int capacity)
    {
        super(capacity);
    }
}
