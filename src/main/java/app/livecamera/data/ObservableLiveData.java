/*
 * Adds observeWith, which subscribes with observeForever and records the pair in a
 * LiveDataObserverRegistry so that its clear can remove it later.
 */
package app.livecamera.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public class ObservableLiveData<T> extends LiveData<T> {
    public ObservableLiveData(){
    }

    /**
     * 注册观察者，并记录到observerRegistry中，便于统一移除
     */
    public void observeWith(LiveDataObserverRegistry observerRegistry, Observer<? super T> observer) {
       observerRegistry.register(this, observer);
       observeForever(observer);
    }
}
