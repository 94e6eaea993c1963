/*
 * Declares an empty, package-private abstract class with no members or behavior.
 */
package com.cytavex.hss;

abstract class AbstractHssMarker
{
}
