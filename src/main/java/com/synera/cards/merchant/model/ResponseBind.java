package com.synera.cards.merchant.model;

/**
 * Reply of register_plastic_card: code and msg.
 */
public class ResponseBind extends Response {
}
