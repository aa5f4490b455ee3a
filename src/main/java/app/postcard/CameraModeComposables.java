/*
 * Creates three composable lambdas once, at class load, each under its own fixed key and each
 * wrapping a FunctionDispatcher with a distinct index (12, 13, 14); the false argument leaves them
 * untracked.
 */
package app.postcard;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.relight.FunctionDispatcher;

public abstract class CameraModeComposables {
   public static final ComposableLambda lambda_1 =
           ComposableLambdaKt.composableLambdaInstance(1491995112, false, new FunctionDispatcher(12));
   public static final ComposableLambda lambda_2 =
           ComposableLambdaKt.composableLambdaInstance(1674415721, false, new FunctionDispatcher(13));
   public static final ComposableLambda lambda_3 =
           ComposableLambdaKt.composableLambdaInstance(-1957164329, false, new FunctionDispatcher(14));
}
