package co.ralverio.android.sdk.library.api.callbacks;

import co.ralverio.android.sdk.library.api.HTTPRequestController.RequestProgressModel;
import co.ralverio.android.sdk.library.api.models.APIRequest;
import co.ralverio.android.sdk.library.api.models.APIResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A request's listener; every method is empty, for callers to override. Callbacks run on the
 * request's own thread.
 */
public abstract class APICallback<T> {

    public void onStart(APIRequest request) {
    }

    public void onSuccess(APIRequest request, APIResponse<T> response) {
    }

    /**
     * response is null when there was no connection (code 499).
     */
    public void onFail(APIRequest request, HTTPResponse response, int code) {
    }

    public void onEnd(APIRequest request, boolean done) {
    }

    public void onCancel(APIRequest request) {
    }

    public void onRepeat(APIRequest request, RequestProgressModel progress) {
    }

    /**
     * T's class, read from the subclass's type argument, or null for a raw callback, whose caller
     * reads the response text itself.
     */
    public Class<?> getResponseModelClass() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            Type model = ((ParameterizedType) superclass).getActualTypeArguments()[0];
            if (model instanceof Class) {
                return (Class<?>) model;
            }
        }
        return null;
    }
}
