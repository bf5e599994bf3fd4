package app.livecamera.data;

/**
 * Both overrides only forward to the superclass.
 */
public class ValueLiveData<T> extends ObservableLiveData<T> {

    @Override
    public void postValue(T e) {
        super.postValue(e);
    }

    @Override
    public void setValue(T e) {
        super.setValue(e);
    }
}
