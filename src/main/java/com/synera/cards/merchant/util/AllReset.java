/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.synera.cards.merchant.util;

public class AllReset {
}
