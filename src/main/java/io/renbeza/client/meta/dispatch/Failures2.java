/*
 * Calls the failure's raiseFailureException, then returns a new KotlinNothingValueException if
 * that call returns normally.
 */
package io.renbeza.client.meta.dispatch;

import kotlin.KotlinNothingValueException;

public final class Failures2 {
   public static KotlinNothingValueException raise(ErrorResult failure) {
      failure.raiseFailureException();
      return new KotlinNothingValueException();
   }

}
