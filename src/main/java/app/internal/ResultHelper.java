/*
 * A UrlBuilder that stores the request info into a ResultEvent message being built, setting the
 * field's presence bit.
 */
package app.internal;

import app.proto.RequestInfo;
import app.proto.ResultEvent;
import app.protolite.LogEvent;

/**
 * Class for writing results.
 */
public final class ResultHelper extends UrlBuilder {
    public ResultHelper() {
        super(0);
    }

    @Override
    public final void setRequestInfo(LogEvent.Builder protoBuilder, RequestInfo info) {
        // The builder must be a ResultEvent.Builder; any other LogEvent builder makes this cast
        // throw ClassCastException.
        ResultEvent.Builder resultBuilder = (ResultEvent.Builder) protoBuilder;
        resultBuilder.copyOnWrite();
        ResultEvent instance = (ResultEvent) resultBuilder.instance;
        instance.requestInfo = info;
        // Bit 1 marks requestInfo as present, so the field is written when the message is
        // serialized.
        instance.bitField0 |= 1;
    }
}
