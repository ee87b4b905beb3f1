/*
 * Final class with no members in this code.
 */
package com.calreren.sdk;

public final class SdkConstants {
}
