/*
 * Lists the two Android component kinds, Activity and Service, as enum values.
 */
package com.garsadex.ssl.vpn;

public enum VpnComponentType
{
    /**
     * Activity组件
     */
    ACTIVITY,
    
    /**
     * Service组件
     */
    SERVICE;
}
