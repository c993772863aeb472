/*
 * Keeps listeners in insertion order and delivers each event to every listener through a Listener
 * callback. Dispatch loops over a copy, so listeners added mid-dispatch take effect from the next
 * dispatch.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private List<L> listeners = new ArrayList<L>();

    public void add(L listener) {
        listeners.add(listener);
    }

    public void dispatch(Listener<L> event) {
        for (L listener : new ArrayList<L>(listeners)) {
            event.onEvent(listener);
        }
    }

    public interface Listener<L> {
        public void onEvent(L listener);
    }
}
