// Stand-in for the fused location provider library, which needs a services app that is not here:
// told the result of a task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
