/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.garsania.paysdk;

public class BluePayService {
}
