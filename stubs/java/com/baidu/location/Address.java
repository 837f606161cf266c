// Stand-in for the Baidu location SDK (a device service, not served): only the members this app calls.
package com.baidu.location;

public class Address {
    public final String district;
    public final String street;
    public final String streetNumber;

    public Address(String district, String street, String streetNumber) {
        this.district = district == null ? "" : district;
        this.street = street == null ? "" : street;
        this.streetNumber = streetNumber == null ? "" : streetNumber;
    }
}
