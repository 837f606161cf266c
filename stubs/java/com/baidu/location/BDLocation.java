// Stand-in for the Baidu location SDK (a device service, not served): only the members this app calls.
package com.baidu.location;

public class BDLocation {
    private final double longitude;
    private final double latitude;
    private final Address address;
    private final String locationDescribe;

    public BDLocation(double longitude, double latitude, Address address, String locationDescribe) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address != null ? address : new Address(null, null, null);
        this.locationDescribe = locationDescribe != null ? locationDescribe : "";
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public Address getAddress() {
        return address;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
