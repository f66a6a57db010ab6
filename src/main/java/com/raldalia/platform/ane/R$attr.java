/*
 * Empty final class with no fields or methods.
 */
package com.raldalia.platform.ane;

public final class R$attr {
}
