// Stand-in for Priority of the Fast Android Networking library (com.androidnetworking.common): the
// priority a request is given.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
