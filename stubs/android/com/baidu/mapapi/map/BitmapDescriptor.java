// Stand-in for the Baidu Map SDK, written for this project; not the vendor's code.
// The stand-in map draws nothing, so a marker's image is not kept.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
