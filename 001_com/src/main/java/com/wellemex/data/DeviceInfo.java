/*
 * Holds device, location and app details for a request and flattens part of them into a parameter
 * map. Callers fill the fields through setters and then call getParamsMap, which copies sixteen
 * fields into a key-sorted map. Other fields, such as region, area, county, ip, os and deviceID,
 * are stored here but never put in that map. The constructor sets most strings to empty and os to
 * Android, but leaves nine fields null until they are set.
 */
package com.wellemex.data;

import java.util.Map;
import java.util.TreeMap;

public class DeviceInfo extends BaseRequest {
    private String city;
    private String isp;
    private String city_id;
    private String region_id;
    private String appkey;
    private String area;
    private String area_id;
    private String region;
    private String county;
    private String county_id;
    /**
     * This field and the seven after it, along with osVersion, are not set by the constructor and
     * stay null until their setters run. getParamsMap then stores null values for the ones it
     * copies, which a TreeMap accepts.
     */
    private String serialNumber;
    private String mac;
    private String terminalType;
    private String hardwareVersion;
    private String appVersion;
    private String brand;
    private String model;
    private String systemVersion;
    /**
     * Set to empty by the constructor but never copied into the params map.
     */
    private String appVersionCode;
    private String deviceID;
    private String sdkVersion;
    private String channel;
    private String osVersion;
    private String ip;
    /**
     * Spelled resulotion in the field and its getter and setter; it is not placed in the params
     * map.
     */
    private String resulotion;
    /**
     * The only field with a non-empty default, Android; it is still left out of the params map.
     */
    private String os;
    private String androidID;
    private String deviceName;
    private String deviceSize;
    private String deviceChip;

    /**
     * Sets twenty-one of the thirty fields to a non-null value, so those getters return "" rather
     * than null before any setter runs.
     */
    public DeviceInfo(){
        city = "";
        isp = "";
        city_id = "";
        region_id = "";
        appkey = "";
        area = "";
        area_id = "";
        region = "";
        county = "";
        county_id = "";
        deviceID = "";
        sdkVersion = "";
        channel = "";
        appVersionCode = "";
        ip = "";
        resulotion = "";
        os = "Android";
        androidID = "";
        deviceName = "";
        deviceSize ="";
        deviceChip ="";
    };

    @Override
    public Map<String,String> getParamsMap(){
        // A TreeMap orders keys by natural string order whatever order they are put in. Uppercase
        // sorts before lowercase, so appVersion comes before appkey, and androidid comes before
        // both.
        Map<String, String> commonParams = new TreeMap<>();
        commonParams.put("serialNumber", this.serialNumber);
        commonParams.put("mac", this.mac);
        commonParams.put("terminalType", this.terminalType);
        commonParams.put("hardwareVersion", this.hardwareVersion);
        commonParams.put("brand", this.brand);
        commonParams.put("model", this.model);
        commonParams.put("systemVersion", this.systemVersion);
        commonParams.put("appVersion", this.appVersion);
        commonParams.put("city", this.city);
        commonParams.put("isp", this.isp);
        commonParams.put("city_id", this.city_id);
        commonParams.put("appkey", this.appkey);

        // additional
        commonParams.put("androidid",this.androidID);
        // The last three keys are all lowercase, and the key for deviceChip is spelled deviceclip.
        // Renaming any key changes what callers of getParamsMap receive.
        commonParams.put("devicename",this.deviceName);
        commonParams.put("devicesize",this.deviceSize);
        commonParams.put("deviceclip",this.deviceChip);
        return commonParams;
    }

    public String getAndroidID() {
        return this.androidID;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getAppVersionCode() {
        return this.appVersionCode;
    }

    public String getAppkey() {
        return this.appkey;
    }

    public String getArea() {
        return this.area;
    }

    public String getArea_id() {
        return this.area_id;
    }

    public String getBrand() {
        return this.brand;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getCity() {
        return this.city;
    }

    public String getCity_id() {
        return this.city_id;
    }

    public String getCounty() {
        return this.county;
    }

    public String getCounty_id() {
        return this.county_id;
    }

    public String getDeviceChip() {
        return this.deviceChip;
    }

    public String getDeviceID() {
        return this.deviceID;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceSize() {
        return this.deviceSize;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public String getIp() {
        return this.ip;
    }

    public String getIsp() {
        return this.isp;
    }

    public String getMac() {
        return this.mac;
    }

    public String getModel() {
        return this.model;
    }

    public String getOs() {
        return this.os;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getRegion() {
        return this.region;
    }

    public String getRegion_id() {
        return this.region_id;
    }

    public String getResulotion() {
        return this.resulotion;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getSystemVersion() {
        return this.systemVersion;
    }

    public String getTerminalType() {
        return this.terminalType;
    }

    public void setAndroidID(String str) {
        this.androidID = str;
    }

    public void setAppVersion(String str) {
        this.appVersion = str;
    }

    public void setAppVersionCode(String str) {
        this.appVersionCode = str;
    }

    public void setAppkey(String str) {
        this.appkey = str;
    }

    public void setArea(String str) {
        this.area = str;
    }

    public void setArea_id(String str) {
        this.area_id = str;
    }

    public void setBrand(String str) {
        this.brand = str;
    }

    public void setChannel(String str) {
        this.channel = str;
    }

    public void setCity(String str) {
        this.city = str;
    }

    public void setCity_id(String str) {
        this.city_id = str;
    }

    public void setCounty(String str) {
        this.county = str;
    }

    public void setCounty_id(String str) {
        this.county_id = str;
    }

    public void setDeviceChip(String str) {
        this.deviceChip = str;
    }

    public void setDeviceID(String str) {
        this.deviceID = str;
    }

    public void setDeviceName(String str) {
        this.deviceName = str;
    }

    public void setDeviceSize(String str) {
        this.deviceSize = str;
    }

    public void setHardwareVersion(String str) {
        this.hardwareVersion = str;
    }

    public void setIp(String str) {
        this.ip = str;
    }

    public void setIsp(String str) {
        this.isp = str;
    }

    public void setMac(String str) {
        this.mac = str;
    }

    public void setModel(String str) {
        this.model = str;
    }

    public void setOs(String str) {
        this.os = str;
    }

    public void setOsVersion(String str) {
        this.osVersion = str;
    }

    public void setRegion(String str) {
        this.region = str;
    }

    public void setRegion_id(String str) {
        this.region_id = str;
    }

    public void setResulotion(String str) {
        this.resulotion = str;
    }

    public void setSdkVersion(String str) {
        this.sdkVersion = str;
    }

    public void setSerialNumber(String str) {
        this.serialNumber = str;
    }

    public void setSystemVersion(String str) {
        this.systemVersion = str;
    }

    public void setTerminalType(String str) {
        this.terminalType = str;
    }
}
