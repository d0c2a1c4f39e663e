// Stand-in for Google Play services' GoogleApiClient (play-services-base): keeps its context, APIs and state.
package com.google.android.gms.common.api;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Only sets a flag here; the real client connects to Play services asynchronously and reports
     * through callbacks.
     */
    public void connect() {
        connected = true;
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
