/*
 * Exposes LiveData's protected setValue and postValue as public, so holders of this type can write
 * values.
 */
package app.livecamera.data;

public class ValueLiveData<T> extends ObservableLiveData<T> {

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
