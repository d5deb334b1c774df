package com.synera.cards.merchant.model;

/**
 * Reply of updatestatusmsg: code and msg.
 */
public class HelpdeskResponse extends Response {
}
