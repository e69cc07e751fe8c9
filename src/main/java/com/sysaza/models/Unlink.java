/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.sysaza.models;

public class Unlink {
}
