/*
 * Stand-in for the commercial obfuscator's marker annotation (not served by a registry here): it
 * only marks the constants the obfuscator would encrypt at build time and does nothing itself.
 */
package com.dexprotector.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface StringEncryption {
}
