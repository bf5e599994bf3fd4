/*
 * Records the observers attached through ObservableLiveData.observeWith, grouped by their
 * LiveData, so clear can detach all of them at once. They were added with observeForever, so no
 * lifecycle removes them.
 */
package app.livecamera.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LiveDataObserverRegistry {
    private Map<LiveData<?>, Set<Observer<?>>> observersByData = new HashMap<>();
    /**
     * A HashSet per LiveData ignores the same observer registered twice for that data, so clear
     * removes it only once.
     */
    void register(LiveData<?> data, Observer<?> observer) {
        Set<Observer<?>> observers = observersByData.get(data);
        if (observers == null) {
            observers = new HashSet<>();
            observersByData.put(data, observers);
        }
        observers.add(observer);
    }

    @SuppressWarnings("unchecked")
    public void clear() {
        for (Map.Entry<LiveData<?>, Set<Observer<?>>> entry : observersByData.entrySet()) {
            // The casts only drop wildcards. Each observer is passed to removeObserver of the same data it was
            // registered with.
            LiveData<Object> data = (LiveData<Object>) entry.getKey();
            Set<Observer<?>> observers = entry.getValue();
            for (Observer<?> observer : observers) {
                Observer<Object> obs = (Observer<Object>) observer;
                // LiveData requires removeObserver to run on the main thread, just like
                // observeForever.
                data.removeObserver(obs);
            }
            observers.clear();
        }
        observersByData.clear();
    }

}
