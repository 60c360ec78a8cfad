/*
 * Keeps one no-sticky LiveData channel per string key in a shared bus. After registering an
 * observer, the LiveData subclass uses reflection on LiveData internals to copy the current data
 * version into that observer's wrapper. As a result, a new observer gets only values set after it
 * subscribed.
 */
package com.dorvivia.beard.man.download;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DownLoadBus {
    /**
     * Static but assigned in the private constructor, so it stays null until BusHolder.bus is
     * initialized.
     */
    public static HashMap<String, NoStickyLiveData<Object>> liveDataMap;


    private DownLoadBus() {
        liveDataMap = new HashMap<>();
    }

    /**
     * Repeated calls with the same key return the same instance, so every caller using that key
     * shares one channel.
     */
    public NoStickyLiveData getLiveData(String key) {
        if (!liveDataMap.containsKey(key)) {
            liveDataMap.put(key, new NoStickyLiveData<Object>());
        }
        return liveDataMap.get(key);
    }

    // Holds the single shared bus instance.
    public static class BusHolder {
        public static DownLoadBus bus = new DownLoadBus();
    }

    public static class NoStickyLiveData<T> extends MutableLiveData<T> {

        // Aligns the new observer's last seen version with the current data version,
        // so it does not receive the value that was set before it subscribed.
        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
            // Must run first, because the wrapper to patch exists in mObservers only after
            // registration.
            super.observe(owner, observer);
            try {
                Field field = LiveData.class.getDeclaredField("mObservers");
                field.setAccessible(true);
                Object observers = field.get(this);
                Class<?> observersClass = observers.getClass();
                Method method = observersClass.getDeclaredMethod("get", Object.class);
                method.setAccessible(true);
                // mObservers is keyed by observer, and get returns an entry whose value is the
                // wrapper.
                Object observerEntry = method.invoke(observers, observer);
                Object observerWrapper = null;
                if (observerEntry != null && observerEntry instanceof Map.Entry) {
                    observerWrapper = ((Map.Entry<?, ?>) observerEntry).getValue();
                }
                if (observerWrapper == null) {
                    throw new NullPointerException("observerWrapper is null!");
                }
                // mLastVersion is declared on the wrapper's superclass, not on its own class.
                Class<?> superClass = observerWrapper.getClass().getSuperclass();
                Field lastVersionField = superClass.getDeclaredField("mLastVersion");
                lastVersionField.setAccessible(true);

                Field versionField = LiveData.class.getDeclaredField("mVersion");
                versionField.setAccessible(true);
                Object versionValue = versionField.get(this);
                // If mVersion is 3, mLastVersion becomes 3, so dispatch sees nothing newer until
                // the next setValue raises mVersion to 4.
                lastVersionField.set(observerWrapper, versionValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
