/*
 * Adds the partial results that came before a full capture result, storing the caller's list as
 * given, or an empty list when null, and hands out a read-only view of it.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.TotalCaptureResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public final class STotalCaptureResult extends SCaptureResult {
    private final List<SCaptureResult> partialResults;

    STotalCaptureResult(TotalCaptureResult result, List<SCaptureResult> partialResults, SCaptureRequest request) {
        super(result, request);
        if (partialResults == null) {
            this.partialResults = new ArrayList();
        } else {
            this.partialResults = partialResults;
        }
    }

    /**
     * The view wraps the stored list rather than a copy, so later changes to the list passed to
     * the constructor show through it.
     */
    public List<SCaptureResult> getPartialResults() {
        return Collections.unmodifiableList(this.partialResults);
    }
}
