/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvobex.live;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
