package com.google.android.ump;

/**
 * Stand-in for the consent SDK's error type. The stand-in never fails, so none is ever made.
 */
public class FormError {
}
