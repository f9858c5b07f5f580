/*
 * Declares an empty public class with no fields or methods.
 */
package com.taobao.fario.usertrace;

public class Recorder {
}
