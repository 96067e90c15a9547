package com.galvavia.zeroone.models;

/**
 * A neighbor seen over BLE: the id it advertises as its device name and the signal strength of
 * the latest scan result.
 */
public class NeighborMet {
    public String id;
    public int rssi;
}
