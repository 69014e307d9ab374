/*
 * Shared string keys for preference entries and intent extras, so receivers and services read and
 * write the same names.
 */
package com.dorledor.sideloadremover.model;

public class PrefKeys {

    public static String time = "Time";
    public static String timer = "chk_timer";
    public static String fromAlarm = "isFromAlarm";
    public static String wifi = "WiFi";
    public static String officeWifi = "chk_office_wifi";
    /**
     * Used with appNameKey as the names of intent extras when a notification action starts
     * AppService.
     */
    public static String packageNameKey = "PackageName";
    public static String appNameKey = "AppName";
    public static String whiteList = "chk_white_list";
    public static String autoRemove = "chk_auto_remove";
    public static String autoBackup = "chk_auto_backup";

}
