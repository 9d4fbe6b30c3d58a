/*
 * An empty class in the common package, with no fields or methods.
 */
package com.qt.qtmc.common;

public class ContactsImage {
}
