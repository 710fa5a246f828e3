// Stand-in for the Baidu Map SDK, written for this project; not the vendor's code.
package com.baidu.mapapi.map;

public abstract class Overlay {
    Overlay() {
    }
}
