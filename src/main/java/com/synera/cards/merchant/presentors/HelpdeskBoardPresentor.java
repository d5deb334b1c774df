/*
 * Declares an empty presenter class with no fields or methods.
 */
package com.synera.cards.merchant.presentors;

public class HelpdeskBoardPresentor {
}
