/*
 * Prints a fixed version string to standard output when run.
 */
package com.raldalia.pebli.town;

public class GetVersionCode {
    public static void main(String[] args) {
        System.out.println("1.3.0");
    }
}
