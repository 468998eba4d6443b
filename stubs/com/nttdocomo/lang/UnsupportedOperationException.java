// Stand-in for the phone's DoJa runtime (not the real platform): the device lacks the method.
package com.nttdocomo.lang;

public class UnsupportedOperationException extends RuntimeException {
}
