/*
 * Declares an empty public class with no fields or methods.
 */
package com.velnovex.demotime;

public class cess {
}
