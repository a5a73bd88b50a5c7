/*
 * Class with no members; its type alone is what it carries.
 */
package com.bravano.vvportal.dict.event;

public class DictFontSizeEvent {
}
