/*
 * Provides one process-wide factory that builds CameraLiveViewModel with the Application as its
 * Context.
 */
package app.livecamera;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    @SuppressLint("StaticFieldLeak")
    private volatile static ViewModelFactory instance;
    protected Application application;

    private ViewModelFactory(Application application){
        this.application = application;
    }

    /**
     * The only way to create a {@link ViewModelFactory}
     */
    public static ViewModelFactory getInstance(Application application) {
        // Double-checked locking on the volatile field. The first Application passed is kept, and
        // later arguments are ignored once the instance exists.
        if(instance == null){
            synchronized (ViewModelFactory.class) {
                if (instance == null) {
                    instance = new ViewModelFactory(application);
                }
            }
        }

        return instance;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts any requested class that CameraLiveViewModel can be assigned to, such as
        // CameraLiveViewModel or ViewModel itself; any other class throws.
        if (modelClass.isAssignableFrom(CameraLiveViewModel.class)) {
            return (T) new CameraLiveViewModel(application);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }

}
