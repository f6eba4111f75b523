package com.zenvetra.nixsensor_lib;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * BoundedQueue<E>
 *
 * A queue with a set bounded length
 *
 * Any subsequent additions to the queue that exceed the set capacity will remove
 * the oldest item in the queue at an index 0
 *
 */

public class BoundedQueue<E> extends ArrayBlockingQueue<E>
{
    private int capacity;

    public BoundedQueue(int capacity)
    {
        super(capacity);
        this.capacity = capacity;
    }

    /**
     * Only add evicts the head when full. offer and put keep the ArrayBlockingQueue behaviour of
     * refusing or blocking.
     */
    @Override
    public synchronized boolean add(E e)
    {
        if (super.size() == capacity)
        {
            this.remove();
        }
        return super.add(e);
    }
}
