/*
 * Gives the overlay its own lifecycle and saved-state registry, so lifecycle-aware UI can be
 * hosted without an activity owning it.
 */
package com.calrelix.zandatsu.game;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

public final class OverlayOwner implements LifecycleOwner, SavedStateRegistryOwner {
    private final LifecycleRegistry registry = new LifecycleRegistry(this);
    private final SavedStateRegistryController savedState =
        SavedStateRegistryController.create(this);

    {
        // AndroidX requires the controller to be attached and restored before the lifecycle
        // reaches STARTED, so these come first. Restoring with null reloads nothing, and the owner
        // then starts out resumed.
        savedState.performAttach();
        savedState.performRestore(null);
        registry.setCurrentState(Lifecycle.State.RESUMED);
    }

    /**
     * Observers on this lifecycle are told here that it has ended.
     */
    public void destroy() { registry.setCurrentState(Lifecycle.State.DESTROYED); }

    @Override public Lifecycle getLifecycle() { return registry; }
    @Override public SavedStateRegistry getSavedStateRegistry() {
        return savedState.getSavedStateRegistry();
    }
}
