/*
 * Carries a single flag telling whether an update took place.
 */
package com.dallero.domain.entity;

public class AppUpdateResult {
    public boolean DidUpdate;

    public AppUpdateResult(boolean didUpdate) {
        DidUpdate = didUpdate;
    }
}
