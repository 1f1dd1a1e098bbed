/*
 * Declares an empty package-private final class with no declared members.
 */
package com.calvilin.tacacs;

final class ReservedHolder {
}
