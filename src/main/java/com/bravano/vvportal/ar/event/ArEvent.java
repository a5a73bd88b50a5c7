/*
 * Class with no members; an instance carries nothing beyond its type.
 */
package com.bravano.vvportal.ar.event;

public class ArEvent {
}
