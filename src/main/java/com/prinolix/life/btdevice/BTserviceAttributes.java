package com.prinolix.life.btdevice;

import java.util.UUID;

/**
 * The watch's GATT layout: its services and characteristics, and the commands of a firmware
 * update.
 */
public class BTserviceAttributes {
	// the watch's own service: commands are written to, and notified on, CLIENT_CHARACTERISTIC_CONFIG
	public static final UUID CDP_SERVICE_CHAR = UUID.fromString("0000fe50-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("0000fe51-0000-1000-8000-00805f9b34fb");
	// the data control point, read as a number
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG2 = UUID.fromString("0000fe52-0000-1000-8000-00805f9b34fb");

	// Immediate Alert service and its Alert Level characteristic
	public static final UUID CDP_SERVICE_IMMEDIATE_ALERT_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

	// over-the-air firmware download service and its image block characteristic
	public static final UUID CDP_OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID CDP_OAD_CHAR_UUID2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

	// Device Information service
	public static final UUID CDP_SERVICE_DEVICE_INFO_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_MODEL_NUM = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_FIRMWARE_INFO = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_HARDWARE_REV = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_SOFTWARE_REV = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

	// firmware update: the request written to the watch, and the watch's answer
	public static final String OAD_Init = "C5 01";
	public static final String OAD_Ack = "C5 02";
}
