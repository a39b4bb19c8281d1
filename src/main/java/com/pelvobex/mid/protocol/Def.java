/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvobex.mid.protocol;

public class Def {
}
