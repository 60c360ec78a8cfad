/*
 * Checks DownLoadBus's keyed live data: one key always gives the same instance and another key a
 * different one. An observer added after a value was set receives none of the earlier values, only
 * later ones. The test class is its own lifecycle owner, and its state is moved by hand.
 */
package com.dorvivia.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.dorvivia.beard.man.download.DownLoadBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownLoadBusTest implements LifecycleOwner {

    /**
     * A fresh registry starts INITIALIZED, and LiveData delivers only while the owner is at least
     * STARTED.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Test
    public void observerGetsOnlyValuesSetAfterItSubscribed() {
        DownLoadBus.NoStickyLiveData<Object> data = DownLoadBus.BusHolder.bus.getLiveData("k");
        assertSame(data, DownLoadBus.BusHolder.bus.getLiveData("k"));
        assertNotSame(data, DownLoadBus.BusHolder.bus.getLiveData("other"));

        data.setValue("old");
        List<Object> received = new ArrayList<>();
        // As an activity observes in onCreate: the owner is created, then started.
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        data.observe(this, received::add);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        // Moving to RESUMED makes the observer active, and ordinary LiveData would deliver "old"
        // now; the empty list shows that the value is not sticky.
        assertEquals(new ArrayList<>(), received);

        data.setValue("new");
        // setValue on the main thread delivers to the active observer at once.
        assertEquals(Arrays.asList("new"), received);
    }
}
