/*
 * Kinds of comparison that ParkingSpace applies to each matched part of a space label.
 */
package com.garrovik.mppsenforcementplus.data;

enum CompareType {
    Alphabetical,
    Numeric,
}
