/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ralvavex.karplayer;

public class Collection {
}
