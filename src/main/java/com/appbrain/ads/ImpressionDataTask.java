/*
 * Sends an impression log to the server off the main thread, parses the reply, and applies its
 * detail to the remote settings once the background work finishes.
 */
package com.appbrain.ads;

import app.compat.AsyncTask2;
import app.internal.RemoteSettings;
import app.internal.Services;
import app.proto.ImpressionLog;
import app.proto.ImpressionResponse;

/**
 * Sends log data to the server and processes the response.
 */
public final class ImpressionDataTask extends AsyncTask2 {
  private final ImpressionLog log;

  public ImpressionDataTask(ImpressionLog log) {
    this.log = log;
  }

  @Override
  public Object doInBackground() {
    ImpressionResponse response = null;
    try {
      byte[] bytes = Services.getApiClient().sendRequest(log, "ai");
      // A null reply, a failed send or a parse error all produce a null result.
      response = bytes == null ? null : ImpressionResponse.parser().parseFrom(bytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return response;
  }

  @Override
  public void onPostExecute(Object result) {
    ImpressionResponse response = (ImpressionResponse) result;
    // On a null result the remote config is left as it is.
    if (response != null) {
      RemoteSettings.getInstance().applyConfig(response.getDetail());
    }
  }
}
