/*
 * Declares an empty type with no fields or methods.
 */
package com.pelvalia.mobileapilib.models;

public class InviteCodeResult {
}
