/*
 * An empty event type; its arrival alone carries the news.
 */
package com.bravano.vvportal.payment;

public class PaySuccessEvent {
}
