/*
 * Hands out increasing long ids for stored values and lets them be looked up or removed later;
 * every method is synchronized on the instance.
 */
package com.jalriro.util;

import androidx.collection.LongSparseArray;

public class TicketProvider<T> {

    public static class NullTicket {

    }

    public static final NullTicket NULL = new NullTicket();

    long next_ticket = 0;

    LongSparseArray<T> tickets = new LongSparseArray<>();

    public TicketProvider() {

    }

    public synchronized long issue(T value) {
        long ticket = next_ticket++;

        // append suits this map because each new key is larger than all earlier ones.
        tickets.append(ticket, value);

        return ticket;
    }

    public synchronized T invalidate(long ticket) {
        // Returns null for an unknown or already invalidated ticket, as LongSparseArray.get does.
        T ret = value(ticket);

        tickets.remove(ticket);

        return ret;
    }

    public synchronized T value(long ticket) {
        return tickets.get(ticket);
    }

}
