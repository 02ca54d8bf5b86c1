/*
 * Declares an empty final class with no members or behavior.
 */
package com.valretro.download.core;

public final class EmptyStub {
}
