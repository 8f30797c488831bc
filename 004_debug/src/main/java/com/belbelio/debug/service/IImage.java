/*
 * Interface for an image exposing only its name and a boolean confidence flag.
 */
package com.belbelio.debug.service;

public interface IImage {
    String getName();
    boolean isConfident();
}
