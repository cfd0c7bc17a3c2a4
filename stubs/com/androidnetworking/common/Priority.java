// Replacement, in stubs/, for the Fast Android Networking client's request priority.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
