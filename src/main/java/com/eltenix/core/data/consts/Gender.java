/*
 * Values passed to a player's profile through setGender.
 */
package com.eltenix.core.data.consts;

public enum Gender {
    Unknown,
    Male,
    Female
}
