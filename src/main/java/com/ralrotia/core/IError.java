package com.ralrotia.core;

/**
 * Marks the core's entry points; it declares nothing.
 */
public interface IError {
}
