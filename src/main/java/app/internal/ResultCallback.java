/*
 * A ProtoClient built with ClientConfig.DEFAULT that delegates request building for each event and
 * key to its own ResultHelper.
 */
package app.internal;

import app.client.ProtoClient;
import app.protolite.LogEvent;
import app.request.ProtoRequest;

/**
 * Client that builds its requests through a ResultHelper.
 */
public final class ResultCallback extends ProtoClient {
    public static ResultCallback instance;

    public final ResultHelper helper = new ResultHelper();

    public ResultCallback() {
        super(ClientConfig.DEFAULT);
    }

    @Override
    public final ProtoRequest.ProtoMessageBuilder createRequest(LogEvent event, String key) {
        // Every request is built by the same helper instance, which fills in the request info as a
        // ResultEvent.
        return helper.buildRequest(event, key);
    }
}
