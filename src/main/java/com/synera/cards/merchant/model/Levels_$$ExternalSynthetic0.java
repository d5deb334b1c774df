/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.synera.cards.merchant.model;

public class Levels_$$ExternalSynthetic0 {
}
