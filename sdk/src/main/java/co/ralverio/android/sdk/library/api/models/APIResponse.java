package co.ralverio.android.sdk.library.api.models;

/**
 * A successful response: its text and, where the callback names a model class, the parsed model.
 */
public class APIResponse<T> {
    private String responseText;
    private T model;

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }
}
