/*
 * Keeps event listeners in one flat array of alternating type and listener entries, using
 * copy-on-write. Readers take the array from the volatile field and iterate it without a lock. The
 * synchronized add and remove methods each build a new array and publish it in one assignment.
 */
package pl.net.cylator.eremiza.framework;

import java.util.Arrays;
import java.util.EventListener;

/**
 * Lista nasłuchiwaczy zdarzeń: pary [klasa nasłuchiwacza, nasłuchiwacz].
 * Dodawanie i usuwanie tworzy nową tablicę, więc zwrócona lista się nie zmienia.
 */
public class EventListenerList {

    private volatile Object[] listenerList = new Object[0];

    public Object[] getListenerList() {
        return listenerList;
    }

    public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
        // Null listeners are never stored, so the equals call in remove always has a non-null
        // receiver.
        if (listener == null) {
            return;
        }
        Object[] list = Arrays.copyOf(listenerList, listenerList.length + 2);
        list[list.length - 2] = type;
        list[list.length - 1] = listener;
        listenerList = list;
    }

    public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
        // Scans the pairs from the end, so the most recently added match is the one removed. The
        // type is compared by identity and the listener with equals. At most one pair goes per
        // call.
        for (int i = listenerList.length - 2; i >= 0; i -= 2) {
            if (listenerList[i] == type && listenerList[i + 1].equals(listener)) {
                Object[] list = new Object[listenerList.length - 2];
                System.arraycopy(listenerList, 0, list, 0, i);
                // Example: with six entries and a match at i = 2, entries 0–1 are copied unchanged
                // and entries 4–5 move to positions 2–3.
                System.arraycopy(listenerList, i + 2, list, i, list.length - i);
                listenerList = list;
                return;
            }
        }
    }
}
