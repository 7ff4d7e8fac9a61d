/* Stand-in for the ad service's ad size and colour choices (not served here). */
package com.example.allnetworkads.admob;

public enum ENUMS {
    LARGE_ADS,
    BLACK
}
