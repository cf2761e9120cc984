/*
 * Empty class with no fields or methods.
 */
package com.jalriza.healthtree.toolbox;

public class AudioTask {

}
