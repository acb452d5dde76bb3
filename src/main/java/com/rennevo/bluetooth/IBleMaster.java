/*
 * Declares the calls a controller uses to start and stop talking to a remote device, check the
 * link, and read or change its camera mode and USB mode.
 */
package com.rennevo.bluetooth;

public interface IBleMaster {
    /*
	 * ConnectDeviceActivity类告诉BleMaster准备好与远端设备通信
	 */
	public void connect();

	/*
	 * ConnectDeviceActivity类告诉BleMaster接下来不需要进行远端设备通信
	 */
	public void disconnect();

	/*
	 * BleMaster类告诉ConnectDeviceActivity是否已经成功连接上了远端设备
	 */
	public boolean isConnected();

	/*
	 * 以阻塞的方式，查询远端设备当前的模式：标准相机，或者直播相机
	 */
	public int getCameraMode();

	/*
	 * 以阻塞的方式，设置远端设备当前的模式：标准相机，或者直播相机
	 */
	public void setCameraMode(int cameraMode);

	/*
	 * 以阻塞的方式，查询远端设备当前的USB模式：MTP，或者UVC
	 */
	public int getUsbMode();

	/*
	 * 以阻塞的方式，设置远端设备当前的USB模式：MTP，或者UVC
	 */
	public void setUsbMode(int usbMode);

}
