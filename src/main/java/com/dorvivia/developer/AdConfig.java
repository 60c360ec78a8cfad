/*
 * Holds the banner's ad unit id as a non-final static field.
 */
package com.dorvivia.developer;

public class AdConfig {

    /**
     * The banner's ad unit id: the ads SDK's documented test unit.
     */
    public static String bannerId = "ca-app-pub-3940256099942544/6300978111";
}
