package app.livecamera.data;

/**
 * Both overrides only forward to the superclass.
 */
public class ValueLiveData<T> extends ObservableLiveData<T> {

    @Override
    public void j(T e) {
        super.j(e);
    }

    @Override
    public void l(T e) {
        super.l(e);
    }
}
