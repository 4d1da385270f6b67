/*
 * Holds one device-status snapshot. CtrlPortConn.parseDevicesInfo fills the reported fields from a
 * getdeviceinfo reply, with idletime -1 when absent, and leaves the four update fields at their
 * defaults.
 */
package com.privaria.device;

public class DeviceInfo {

    public String changelog;
    public String newdeviceid = null;
    public int isupdate = 0;
    public int newversion = 0;
    public int version;
    public String product;
    public String manufactory;
    public String module;
    public long sdsize;
    public int remainbattery;
    public long sdused;
    public int devicestatus;
    public int externalpower;
    public String deviceid;
    public String mac;
    public int stationenabled;
    public String devcheck;
    public int idletime;

    public static final int SUPPORT_SCAN_INTERVAL_CMD_VERSION = 1275;

}
