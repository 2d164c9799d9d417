/*
 * A serializable record of one delivery request: pickup and drop-off addresses with their
 * coordinates, sender and receiver contacts, pickup time, distance and goods type. All fields are
 * public and mutable. Every string starts non-null, so callers can read a field before it is set
 * without a null check.
 */
package com.valderix.fro.user.request;

import java.io.Serializable;

public class ExpressAddressInfo implements Serializable {

    public int iId = 0;
    public String startAddress = "" , startAddressDetail = "" ;
    public String endAddress = "" , endAddressDetail = "";
    public String receiverName = "" , receiverPhone = "";
    public String sendName = "" , sendPhone = "";
    /**
     * Coordinates are stored as text, not numbers, and start as empty strings.
     */
    public String startLat = "" , startLon = "" , endLat = "" , endLon = "";
    public String pickTime = "";
    /**
     * Unlike the other strings, distance starts as "0" rather than empty.
     */
    public String distance = "0";
    public String goodsType = "";

    @Override
    public String toString() {
        // Builds one bracketed segment per field, in pickup, sender, drop-off, receiver and time
        // order; for example, an iId of 5 begins the text with "[ iId : 5 ]".
        String outputString = "";

        outputString += "[ iId : " + iId + " ]";
        outputString += "[ startAddress : " + startAddress + " ]";
        outputString += "[ startAddressDetail : " + startAddressDetail + " ]";
        outputString += "[ startLat : " + startLat + " ]";
        outputString += "[ startLon : " + startLon + " ]";

        outputString += "[ sendName : " + sendName + " ]";
        outputString += "[ sendPhone : " + sendPhone + " ]";

        outputString += "[ endAddress : " + endAddress + " ]";
        outputString += "[ endAddressDetail : " + endAddressDetail + " ]";

        outputString += "[ endLat : " + endLat + " ]";
        outputString += "[ endLon : " + endLon + " ]";

        outputString += "[ receiverName : " + receiverName + " ]";
        outputString += "[ receiverPhone : " + receiverPhone + " ]";
        outputString += "[ pickTime : " + pickTime + " ]";
        return outputString;
    }
}
