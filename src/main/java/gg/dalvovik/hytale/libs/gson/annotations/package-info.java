/**
 * Marks every method in this package so Error Prone flags calls that ignore its return value.
 */
@CheckReturnValue
package gg.dalvovik.hytale.libs.gson.annotations;

import com.google.errorprone.annotations.CheckReturnValue;
