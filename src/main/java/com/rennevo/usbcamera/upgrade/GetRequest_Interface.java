/*
 * Declares the Retrofit GET call that fetches the newest firmware description.
 */
package com.rennevo.usbcamera.upgrade;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GetRequest_Interface {

	@GET("software/nano/firmware/newest")
	Call<FirmwareInfo> getCall();

}
