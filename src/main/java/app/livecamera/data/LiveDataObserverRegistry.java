package app.livecamera.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.m;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LiveDataObserverRegistry {
    /**
     * Keyed per LiveData; each set holds every observer registered through observeWith for that
     * data.
     */
    private Map<LiveData<?>, Set<m<?>>> observersByData = new HashMap<>();
    /**
     * Package-private, so entries come only from observeWith.
     */
    void register(LiveData<?> data, m<?> observer) {
        Set<m<?>> observers = observersByData.get(data);
        if (observers == null) {
            observers = new HashSet<>();
            observersByData.put(data, observers);
        }
        observers.add(observer);
    }

    @SuppressWarnings("unchecked")
    public void clear() {
        for (Map.Entry<LiveData<?>, Set<m<?>>> entry : observersByData.entrySet()) {
            // The casts only drop wildcards. Each observer is passed to k of the same data it was
            // registered with.
            LiveData<Object> data = (LiveData<Object>) entry.getKey();
            Set<m<?>> observers = entry.getValue();
            for (m<?> observer : observers) {
                m<Object> obs = (m<Object>) observer;
                data.k(obs);
            }
            observers.clear();
        }
        // The map is empty afterwards, so the registry can be reused.
        observersByData.clear();
    }

}
