// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the access server's REST interface (retrofit); the server is not reachable here.
package com.drarevio.mercury.data.api;

import com.drarevio.mercury.data.model.access.ActivateResponse;
import com.drarevio.mercury.data.model.access.DeviceAccessData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface AccessControlService {
    @POST("/access/{deviceId}")
    void requestAccess(@Path("deviceId") String deviceId, @Body DeviceAccessData data, Callback<ActivateResponse> callback);
}
