/*
 * Class with no members; an instance holds no data at all.
 */
package com.bravano.vvportal.event;

public class QuitViewerEvent {
}
